package com.obnerel.streettrade.mix;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * The mixture as a wanted item. Each buyer has a taste: a strength range and a
 * few favourite effects. A mixture is judged against that taste, and buyers
 * build up addiction from what they are sold.
 */
public final class MixTrade {

    private MixTrade() {}

    public static final String SWEET_MIN = "SweetMin";
    public static final String SWEET_MAX = "SweetMax";
    public static final String FAVS = "Favs";
    /** Accrued dependence, in points. Stored on the buyer, decayed lazily. */
    public static final String ADDICTION = "Addiction";
    /** Game time the addiction was last settled against decay. */
    public static final String ADDICTION_AT = "AddictionAt";

    /** The judged outcome of one mixed offer. */
    public record Verdict(int percent, boolean refuse, boolean tooStrong,
                          int strength, int favourites) {
        public static final Verdict PLAIN = new Verdict(100, false, false, -1, 0);
        public boolean mixed() { return strength >= 0; }
    }

    /* ------------------------------- The taste ------------------------------- */

    /** Rolls the buyer's wish once; later calls keep the stored one. */
    public static void rollWish(CompoundTag data, RandomSource r, RegistryAccess access) {
        // Presence of SweetMin marks the wish as rolled; the other keys are assumed written with
        // it.
        if (data.contains(SWEET_MIN)) return;
        // Min is 2..6 and max is min plus 2..4, so a range such as min 3 gives max 5..7.
        int min = 2 + r.nextInt(5);
        data.putInt(SWEET_MIN, min);
        data.putInt(SWEET_MAX, min + 2 + r.nextInt(3));
        List<ResourceLocation> good = goodEffects(access);
        ListTag favs = new ListTag();
        // One or two favourites, fewer if the registry holds fewer good effects.
        int n = good.isEmpty() ? 0 : 1 + r.nextInt(2);
        for (int i = 0; i < n && !good.isEmpty(); i++) {
            // Removal from the list keeps the favourites distinct.
            favs.add(StringTag.valueOf(good.remove(r.nextInt(good.size())).toString()));
        }
        data.put(FAVS, favs);
    }

    /** The effects with a positive price, sorted by id. */
    public static List<ResourceLocation> goodEffects(RegistryAccess access) {
        List<ResourceLocation> out = new ArrayList<>();
        Optional<Registry<MixEffect>> reg = access.registry(MixEffect.KEY);
        reg.ifPresent(r -> r.entrySet().forEach(e -> {
            if (e.getValue().price() > 0) out.add(e.getKey().location());
        }));
        // Sorted so the same random roll picks the same favourites whatever the registry order.
        out.sort(null);
        return out;
    }

    public static List<ResourceLocation> favourites(CompoundTag data) {
        List<ResourceLocation> out = new ArrayList<>();
        for (Tag t : data.getList(FAVS, Tag.TAG_STRING)) {
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            if (id != null) out.add(id);
        }
        return out;
    }

    /** The line that tells the player what the buyer is after. */
    public static Component wish(int min, int max, List<ResourceLocation> favourites) {
        if (favourites.isEmpty()) {
            return Component.translatable("message.streettrade.mix.wish", min, max);
        }
        MutableComponent names = Component.empty();
        for (int i = 0; i < favourites.size(); i++) {
            if (i > 0) names.append(", ");
            names.append(MixEffect.name(favourites.get(i)));
        }
        return Component.translatable("message.streettrade.mix.wish_fav", min, max, names);
    }

    /* -------------------------------- The ruling --------------------------------- */

    /**
     * Percent of street value. Plain goods get 100%; a mixture nets at least 1%
     * unless it is so far over the buyer's range that it is refused.
     */
    public static Verdict judge(RegistryAccess access, ItemStack stack,
                                int min, int max, List<ResourceLocation> favourites,
                                int sweetBonus, int strongPay) {
        if (!Mixing.isMixed(stack)) return Verdict.PLAIN;
        int strength = Mixing.strength(access, stack);
        boolean tooStrong = false;
        int wish;
        // Each point under min costs MIX_WEAK_STEP percent, never below MIX_WEAK_FLOOR: step 15,
        // two short gives 70.
        if (strength < min) {
            wish = Math.max(Config.MIX_WEAK_FLOOR.get(),
                100 - Config.MIX_WEAK_STEP.get() * (min - strength));
        } else if (strength <= max) {
            wish = 100 + sweetBonus;
        } else if (strength - max >= Config.MIX_REFUSE_OVER.get()) {
            return new Verdict(0, true, true, strength, 0);
        } else {
            wish = strongPay;
            tooStrong = true;
        }
        int favs = 0;
        List<ResourceLocation> effects = Mixing.effects(stack);
        for (ResourceLocation fav : favourites) {
            if (effects.contains(fav)) favs++;
        }
        // Favourites add nothing to a too-strong mixture.
        if (!tooStrong) wish += favs * Config.MIX_FAVOURITE_BONUS.get();
        // Widened to long so a large price percent times wish cannot overflow: 150 and 120 give
        // 180.
        int percent = (int) ((long) Mixing.pricePercent(access, stack) * wish / 100);
        // Floor of 1 means an accepted mixture never sells for nothing.
        return new Verdict(Math.max(1, percent), false, tooStrong, strength, favs);
    }

    /** The buyer-scoped ruling: rolls the wish if needed and judges against it. */
    public static Verdict judge(ServerLevel level, CompoundTag data, RandomSource r,
                                ItemStack stack) {
        // Checked before rolling so plain goods never give the buyer a wish.
        if (!Mixing.isMixed(stack)) return Verdict.PLAIN;
        rollWish(data, r, level.registryAccess());
        return judge(level.registryAccess(), stack,
            data.getInt(SWEET_MIN), data.getInt(SWEET_MAX), favourites(data),
            Config.MIX_SWEET_BONUS.get(), Config.MIX_STRONG_PAY.get());
    }

    /* -------------------------------- Addiction -------------------------------- */

    /** Current dependence, with decay settled lazily against the calendar. */
    public static int addiction(ServerLevel level, CompoundTag data) {
        int points = data.getInt(ADDICTION);
        // Zero or negative points return at once, without reading the calendar.
        if (points <= 0) return 0;
        long now = CalendarBridge.dayIndex(level, level.getGameTime());
        long then = CalendarBridge.dayIndex(level, data.getLong(ADDICTION_AT));
        // Decay is per calendar day elapsed; a clock that went backwards counts as no days.
        return (int) Math.max(0, points - Math.max(0, now - then) * Config.MIX_ADDICTION_DECAY.get());
    }

    /**
     * The addiction hook: accrue a share of the ware's addiction, then return
     * what the buyer lands at. When nothing is added and nothing decayed, the
     * stored data is left untouched.
     */
    public static int hook(ServerLevel level, CompoundTag data, int wareAddiction) {
        int now = addiction(level, data);
        // Integer division: with a 25 percent share, ware addiction 3 adds nothing.
        int add = wareAddiction * Config.MIX_ADDICTION_SHARE.get() / 100;
        // Skips the write when nothing changes, so the last-settled time is not pushed forward.
        if (add <= 0 && now == data.getInt(ADDICTION)) return now;
        // Capped at 100 points.
        int points = Math.min(100, now + add);
        if (points <= 0) {
            data.remove(ADDICTION);
            data.remove(ADDICTION_AT);
        } else {
            data.putInt(ADDICTION, points);
            // The timestamp resets whenever points are rewritten, so the decay just applied is not
            // counted twice.
            data.putLong(ADDICTION_AT, level.getGameTime());
        }
        return points;
    }

    /**
     * Dependence feeds demand: an addicted buyer takes more and waits less.
     */
    public static int appetite(int grams, int addiction) {
        // Addiction and the setting are both in percent, hence the 10000: 100 grams at 50 points
        // and setting 40 gives 120.
        return grams + grams * addiction * Config.MIX_ADDICTION_APPETITE.get() / 10000;
    }

    public static double wait(double wait, int addiction) {
        // Same percent scale; a product over 10000 would turn the wait negative.
        return wait * (1.0 - addiction * Config.MIX_ADDICTION_WAIT.get() / 10000.0);
    }
}
