/*
 * Runs the wholesale citizen. hire draws a markup percent into the citizen's data, and interact
 * answers a player's click by quoting an offer, refusing, or buying whole packs against a
 * per-player daily gram budget. The per-gram price starts from the midpoint of the product's
 * street range scaled by the markup, then passes through grade, brand cut and mix percent. The
 * payout is dirty cash minus any police fine, and each sale adds village heat and a citizen
 * memory. The percent and gram ledger live in the citizen's StreetPeople data. died writes them
 * into the wholesaler post's book and releases the post, and adopt copies them onto a successor.
 */
package com.obnerel.streettrade.wholesale;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The bulk buyer: takes packs of an ounce or more for dirty cash at a
 * percentage of the product's mid street price, up to a daily gram cap per
 * player. Police nearby fine the sale, and every sale adds village heat.
 * The markup and gram ledger pass to the next holder of the post.
 */
public final class Wholesaler {

    private static final String PERCENT = "Percent";
    private static final String DAY = "Day";
    private static final String GRAMS_TODAY = "GramsToday";
    /** Per-player gram totals for the current day. */
    private static final String GRAMS_BY = "GramsBy";
    /**
     * Under GRAMS_BY, each player's UUID string maps to a compound holding DAY and GRAMS.
     */
    private static final String GRAMS = "Grams";

    /** Where this trader's record lives in the post's book. */
    private static final String BOOK_ENTRY = VillageResidents.WHOLESALER;

    /** Radius in blocks within which police fine a sale. */
    private static final int POLICE_RADIUS = 24;

    private Wholesaler() {}

    /** Give a fresh wholesaler a random markup percent and a name. */
    public static void hire(CitizenEntity citizen) {
        CompoundTag data = StreetPeople.data(citizen);
        int min = Config.WHOLESALER_PRICE_MIN.get();
        // Clamping max to at least min keeps the nextInt bound at 1 or more. For example, with min
        // 40 and max 30 the percent is always 40.
        int max = Math.max(min, Config.WHOLESALER_PRICE_MAX.get());
        data.putInt(PERCENT, min + citizen.getRandom().nextInt(max - min + 1));
        citizen.setCustomName(Component.translatable(
                "name.streettrade.wholesaler", StreetPeople.firstName(citizen)));
    }

    public static int percent(CitizenEntity citizen) {
        CompoundTag data = StreetPeople.data(citizen);
        // A citizen that was never hired is hired on first read, which also gives it a name.
        if (!data.contains(PERCENT)) hire(citizen);
        return Math.max(1, data.getInt(PERCENT));
    }

    public static long perGram(CitizenEntity citizen, Product product, int grade) {
        // This is an integer midpoint, and percent() is at least 1. For example, min 100 and max
        // 301 give 200, and a 60 percent markup gives 120 cents before Grade.price applies the
        // grade bonus.
        long street = (product.minCents() + product.maxCents()) / 2;
        return Grade.price(street * percent(citizen) / 100, grade);
    }

    /** Current day index; uses the calendar on the server, plain 24000-tick days otherwise. */
    public static long today(CitizenEntity citizen) {
        // On the server the day comes from CalendarBridge. Elsewhere it is the game time divided
        // into 24000-tick days.
        return citizen.level() instanceof ServerLevel s
                ? CalendarBridge.dayIndex(s, s.getGameTime())
                : Math.floorDiv(citizen.level().getGameTime(), CalendarBridge.MC_DAY);
    }

    /** What THIS player has carried in today - the cap is per customer, not per barrel. */
    public static int gramsToday(CitizenEntity citizen, UUID player) {
        CompoundTag entry = StreetPeople.data(citizen).getCompound(GRAMS_BY)
                .getCompound(player.toString());
        // An entry from another day counts as 0, so the cap resets at the day change without
        // anything being cleared.
        return entry.contains(DAY) && entry.getLong(DAY) == today(citizen)
                ? Math.max(0, entry.getInt(GRAMS)) : 0;
    }

    private static void addGrams(CitizenEntity citizen, UUID player, int grams) {
        CompoundTag data = StreetPeople.data(citizen);
        CompoundTag all = data.getCompound(GRAMS_BY);
        long today = today(citizen);
        // prior is read before pruning. If the player's entry is stale it reads 0, and the loop
        // removes it anyway.
        int prior = gramsToday(citizen, player);
        // Yesterday's ledgers are dead weight - keep the record a single day.
        for (String stale : List.copyOf(all.getAllKeys())) {
            if (all.getCompound(stale).getLong(DAY) != today) all.remove(stale);
        }
        CompoundTag entry = new CompoundTag();
        entry.putLong(DAY, today);
        entry.putInt(GRAMS, prior + grams);
        all.put(player.toString(), entry);
        // The ledger is put back so that a compound newly created by getCompound is stored on the
        // citizen.
        data.put(GRAMS_BY, all);
    }

    /** What this player may still sell today under the base cap. */
    public static int remainingGrams(CitizenEntity citizen, UUID player) {
        return Math.max(0, Config.WHOLESALER_DAILY_GRAMS.get() - gramsToday(citizen, player));
    }

    /**
     * Remaining budget for {@code stack}. Mixed product raises the daily cap
     * by an amount scaled by the mix's addiction value.
     */
    public static int remainingGrams(CitizenEntity citizen, UUID player, ItemStack stack) {
        int base = remainingGrams(citizen, player);
        if (!Mixing.isMixed(stack)) return base;
        // Long arithmetic keeps the product from overflowing before the division. For example, a
        // base of 448, an addiction of 50 and a config value of 100 give 448*50*100/10000 = 224,
        // for a limit of 672.
        int addiction = Mixing.addiction(
                citizen.level().registryAccess(), stack);
        long bonus = (long) Config.WHOLESALER_DAILY_GRAMS.get() * addiction
                * Config.MIX_WHOLESALE_GRAMS.get() / 10_000L;
        long limit = Config.WHOLESALER_DAILY_GRAMS.get() + bonus;
        int carried = gramsToday(citizen, player);
        // The result is held between 0 and Integer.MAX_VALUE so the cast to int is exact.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, limit - carried));
    }

    /** A wholesaler takes only packs of an ounce or more. */
    public static boolean takes(Product.Pack pack) {
        return pack != null && pack.size().grams() >= PackSize.OUNCE.grams();
    }

    /**
     * Why the wholesaler refuses {@code stack}, as a translate key - or
     * {@code null} if they'd take at least one unit of it.
     */
    @Nullable
    public static String refusal(CitizenEntity citizen, UUID player, ItemStack stack) {
        Product.Pack pack = Product.pack(stack);
        if (pack == null || !takes(pack)) return "message.streettrade.wholesaler.too_small";
        int grams = pack.size().grams();
        // A pack bigger than the whole base daily cap is refused even when the mix bonus would
        // cover it.
        if (grams > Config.WHOLESALER_DAILY_GRAMS.get()) {
            return "message.streettrade.wholesaler.too_big";
        }
        // The mix-aware budget decides whether at least one pack still fits.
        return remainingGrams(citizen, player, stack) < grams
                ? "message.streettrade.wholesaler.full" : null;
    }

    /** The anchor, or the current position when unanchored. */
    private static BlockPos home(CitizenEntity citizen) {
        BlockPos anchor = citizen.anchor();
        return anchor != null ? anchor : citizen.blockPosition();
    }

    /** @return true if this interaction was consumed. */
    public static boolean interact(CitizenEntity citizen, Player player) {
        // On the client nothing happens, but the click still counts as consumed. The sale runs
        // only on the server.
        if (!(citizen.level() instanceof ServerLevel level)) return true;
        ItemStack held = player.getMainHandItem();
        Product.Pack pack = Product.pack(held);
        if (held.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.wholesaler.offer",
                    citizen.getName(), percent(citizen),
                    remainingGrams(citizen, player.getUUID())), true);
            return true;
        }
        // Not a pack: refuse sellable goods, ignore anything else.
        if (pack == null) {
            if (Product.sold(held) != null) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.wholesaler.too_small", citizen.getName()), true);
                return true;
            }
            return false;
        }
        // Once refusal is null, the budget fits at least one pack, so count is at least 1.
        String refusal = refusal(citizen, player.getUUID(), held);
        if (refusal != null) {
            player.displayClientMessage(Component.translatable(refusal,
                    citizen.getName(), remainingGrams(citizen, player.getUUID())), true);
            return true;
        }
        int packGrams = pack.size().grams();
        // Every whole pack that fits the remaining budget.
        int count = Math.min(held.getCount(),
                remainingGrams(citizen, player.getUUID(), held) / packGrams);
        int grade = Grade.of(held);
        int grams = count * packGrams;
        Product product = pack.product();

        // This is all integer math, with the division by 100 last, so truncation happens once at
        // the end.
        long gross = grams
                * Brand.cutPrice(held, perGram(citizen, product, grade))
                // Scaled by the mix's price percent.
                * Mixing.pricePercent(level.registryAccess(), held) / 100;

        // The goods are taken and the grams logged before payment, whatever fine follows.
        held.consume(count, player);
        addGrams(citizen, player.getUUID(), grams);

        // Police nearby fine the sale.
        long fine = 0;
        // The search is an axis-aligned box reaching 24 blocks each way from the citizen's block,
        // not a sphere.
        boolean copsInSight = !CitizenAPI.find(level,
                new AABB(citizen.blockPosition()).inflate(POLICE_RADIUS),
                StreetPeople.POLICE).isEmpty();
        if (copsInSight) {
            // For example, 84 grams, a product fine of 2, 50 cents per unit and a 50 percent rate
            // give 84*2*50*50/100 = 4200.
            fine = Math.round(grams * product.fine()
                    * Config.FINE_PER_UNIT_CENTS.get()
                    * Config.WHOLESALER_FINE_PERCENT.get() / 100.0);
        }
        // The fine comes out of the payout and never exceeds it.
        long fined = Math.min(fine, gross);
        // When the fine equals or exceeds the gross, no cash is handed over.
        if (gross - fined > 0) {
            for (ItemStack notes : MoneyAPI.dirtyCash(gross - fined)) {
                // Notes that do not fit in the inventory are dropped at the player.
                if (!player.addItem(notes)) player.drop(notes, false);
            }
        }

        // Heat is added at the anchor rather than at the current position, in double arithmetic
        // scaled by grams and the wholesaler percent.
        VillageHeat.get(level).add(level, home(citizen),
                Config.HEAT_PER_SALE.get() * product.heat() * grams
                        * Config.WHOLESALER_HEAT_PERCENT.get() / 100.0);
        CitizenAPI.memory(citizen, player).add("streettrade_bought", grams);

        citizen.playSound(SoundEvents.ITEM_PICKUP, 1.0F, 0.9F);
        // The amount shown is the net paid after the fine.
        player.displayClientMessage(Component.translatable(
                "message.streettrade.wholesaler.sold", citizen.getName(), grams,
                product.displayName(), MoneyAPI.format(gross - fined)), true);
        if (fined > 0) {
            // The fine notice uses false, so it goes to chat rather than the action bar.
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.wholesaler.fine", MoneyAPI.format(fined)), false);
        }
        return true;
    }

    // ---- the book -----------------------------------------------------------

    /** Writes the markup and gram ledger into the post's book and vacates the post. */
    public static void died(ServerLevel level, CitizenEntity citizen) {
        VillageResidents residents = VillageResidents.get(level);
        // The anchor serves as the bell for both the book and the release.
        BlockPos bell = home(citizen);
        CompoundTag data = StreetPeople.data(citizen);
        // Only a citizen with a stored percent leaves a book. The release below runs either way.
        if (data.contains(PERCENT)) {
            // The gram ledger carries over to the next holder.
            CompoundTag mine = new CompoundTag();
            mine.putInt(PERCENT, data.getInt(PERCENT));
            if (data.contains(GRAMS_BY)) mine.put(GRAMS_BY, data.getCompound(GRAMS_BY).copy());
            CompoundTag book = new CompoundTag();
            book.put(BOOK_ENTRY, mine);
            residents.writeBook(BOOK_ENTRY, bell, book);
        }
        // The post is vacated only if this citizen's UUID holds it.
        residents.release(BOOK_ENTRY, bell, citizen.getUUID());
    }

    public static void adopt(CitizenEntity citizen, @Nullable CompoundTag book) {
        // Without a book or a wholesaler entry, nothing is copied, so the citizen keeps whatever
        // percent hire gives it and starts with no ledger.
        if (book == null || !book.contains(BOOK_ENTRY)) return;
        CompoundTag mine = book.getCompound(BOOK_ENTRY);
        CompoundTag data = StreetPeople.data(citizen);
        if (mine.contains(PERCENT)) data.putInt(PERCENT, mine.getInt(PERCENT));
        // The copied ledger carries today's per-player totals against the new holder. Entries from
        // earlier days read as 0 in gramsToday.
        if (mine.contains(GRAMS_BY)) data.put(GRAMS_BY, mine.getCompound(GRAMS_BY).copy());
    }
}
