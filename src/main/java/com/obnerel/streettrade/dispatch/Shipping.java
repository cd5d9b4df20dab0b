/*
 * Prices a shipment, sets how long it is out, rolls its risks, and moves the cash between players
 * and their purses. ship sums the grams and charges the owner's daily weight in DailyLimits. It
 * builds the intercept chance from that day's weight, brand trust and heat, then passes fresh
 * Rolls to rollAt; the Outcome and the return time make up Sent. rollAt and roll depend only on
 * their arguments and the config, so the same Rolls always give the same Outcome. The cash helpers
 * fill purses before handing out notes and report how many cents actually moved.
 */
package com.obnerel.streettrade.dispatch;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.money.cash.PurseItem;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.trade.DailyLimits;
import com.obnerel.streettrade.trade.Product;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Shipping: pricing, risk rolls and cash handling for packages sent
 * away. The trip can shrink the product, see it intercepted, skim the
 * money or scam half of it; reputation lowers the intercept chance.
 *
 * The rolls are pure; the world wrapper just supplies them and moves
 * the cash.
 */
public final class Shipping {
    private Shipping() {}

    /** Is this a piece we package at all? */
    public static boolean ships(ItemStack stack) {
        return !stack.isEmpty() && (Product.pack(stack) != null || Product.sold(stack) != null);
    }

    /** What product it is for shipping: a pack's product or the sold product. */
    @Nullable
    public static Product productOf(ItemStack stack) {
        Product.Pack pack = Product.pack(stack);
        return pack != null ? pack.product() : Product.sold(stack);
    }

    /**
     * Cents a gram for it, at the middle of its band scaled by
     * {@code percent}, grade and brand folded in.
     */
    public static long perGram(ItemStack stack, int percent) {
        Product product = productOf(stack);
        if (product == null) {
            return 0;
        }
        // Midpoint of the product's band, halved with integer division; e.g. 100 and 301 give 200,
        // which is scaled by percent before grade and brand adjust it.
        long middle = (product.minCents() + product.maxCents()) / 2;
        return Brand.cutPrice(stack, Grade.price(middle * percent / 100, Grade.of(stack)));
    }

    public static long perGram(ServerLevel level, ItemStack stack, int percent,
                               @Nullable ShippingOrders.Order order) {
        long cents = perGram(stack, percent);
        // Unmixed pieces keep the plain price; only mixes are adjusted below.
        if (!Mixing.isMixed(stack)) {
            return cents;
        }
        int price = Mixing.pricePercent(level.registryAccess(), stack);
        if (order != null && order.hasWish()) {
            ResourceLocation fav = order.favourite();
            MixTrade.Verdict verdict = MixTrade.judge(level.registryAccess(), stack, order.strMin(),
                    order.strMax(), fav == null ? List.of() : List.of(fav),
                    Config.MIX_SHIP_WISH_BONUS.get(), Config.MIX_SHIP_STRONG_PAY.get());
            // A refused mix pays half of MIX_SHIP_STRONG_PAY percent of the mix price; e.g. price
            // 120 with a setting of 50 gives 120*50/200 = 30 percent. The max with 1 keeps the
            // paid percent at 1 or more.
            int got = verdict.refuse() ? price * Config.MIX_SHIP_STRONG_PAY.get() / 200 : verdict.percent();
            return cents * Math.max(1, got) / 100L;
        }
        // Without a wish, only half the mix's distance from 100 applies: price 140 gives 120
        // percent and price 60 gives 80 percent.
        return cents * (100L + (price - 100) / 2) / 100L;
    }

    /** How many days the shipment is out, by its weight. */
    public static int days(long grams) {
        // Each band includes its upper bound; anything above the medium limit takes the large
        // time.
        if (grams <= Config.SHIPPING_SMALL_GRAMS.get()) {
            return Config.SHIPPING_SMALL_DAYS.get();
        }
        if (grams <= Config.SHIPPING_MEDIUM_GRAMS.get()) {
            return Config.SHIPPING_MEDIUM_DAYS.get();
        }
        return Config.SHIPPING_LARGE_DAYS.get();
    }

    /**
     * Chance in percent the shipment is intercepted. Every full 10 kg
     * raises it, trust lowers it, an order scales it.
     */
    public static double interceptChance(long grams, double trust, boolean order) {
        // Integer division counts only whole 10 kg steps: 25,000 g adds two steps, 9,999 g adds
        // none.
        double chance = Config.SHIPPING_INTERCEPT_BASE.get()
                + (double) (grams / 10_000L) * Config.SHIPPING_INTERCEPT_PER_10KG.get();
        chance = Math.min(Config.SHIPPING_INTERCEPT_MAX.get(), chance);
        // Trust is clamped to 0..1 and removes up to SHIPPING_REPUTATION_CUT percent of the capped
        // chance; e.g. chance 20, trust 0.5 and a cut of 40 give 20 × 0.8 = 16.
        chance *= 1.0 - Math.max(0, Math.min(1, trust)) * Config.SHIPPING_REPUTATION_CUT.get() / 100.0;
        if (order) {
            chance *= Config.SHIPPING_ORDER_INTERCEPT_PERCENT.get() / 100.0;
        }
        return Math.max(0, chance);
    }

    /**
     * The dice for one shipment, each outcome with its own roll, drawn
     * up front so an outcome can be computed from them alone.
     */
    public record Rolls(int shrink, double intercept, int loss, int cut, double scam) {
        public static Rolls of(RandomSource random) {
            // All five values are drawn every time, in this fixed order, whether or not the
            // outcome uses them.
            return new Rolls(between(random, Config.SHIPPING_SHRINK_MIN.get(),
                            Config.SHIPPING_SHRINK_MAX.get()),
                    random.nextDouble() * 100,
                    between(random, Config.SHIPPING_INTERCEPT_LOSS_MIN.get(),
                            Config.SHIPPING_INTERCEPT_LOSS_MAX.get()),
                    between(random, Config.SHIPPING_MIDDLEMAN_MIN.get(),
                            Config.SHIPPING_MIDDLEMAN_MAX.get()),
                    random.nextDouble() * 100);
        }

        private static int between(RandomSource random, int low, int high) {
            // Inclusive at both ends; an equal or reversed range returns low without drawing.
            return high <= low ? low : low + random.nextInt(high - low + 1);
        }
    }

    /**
     * What actually lands. {@code lost} is product gone for good
     * (shrink plus a seizure); {@code due} is the cash that comes back
     * for the grams that made it, after the cut and any scam.
     */
    public record Outcome(long lost, long due, int flags) {}

    /**
     * Roll an outcome: weight, order and trust set the chance, the rolls
     * set what it costs.
     */
    public static Outcome roll(long grams, long value, double trust, boolean order, Rolls rolls) {
        return rollAt(grams, value, interceptChance(grams, trust, order), order, rolls);
    }

    /** The intercept chance added by heat. */
    public static double heatChance(double heat) {
        return Math.max(0, heat) * Config.SHIPPING_HEAT_INTERCEPT.get();
    }

    /**
     * {@link #roll} at a chance the caller already priced.
     */
    public static Outcome rollAt(long grams, long value, double chance, boolean order, Rolls rolls) {
        // Worked example: 1,000 g worth 10,000 cents with a shrink of 5 loses 50 g, leaving 950.
        long shrunk = grams * Math.max(0, Math.min(100, rolls.shrink())) / 100;
        long left = grams - shrunk;
        int flags = order ? DispatchBoxBlockEntity.Shipment.ORDER : 0;
        long lost = shrunk;

        // The roll lies in 0..100 like the chance, so a chance of 100 or more always hits. In the
        // example, a loss of 40 seizes 380 g, leaving 570 and bringing the total lost to 430.
        if (rolls.intercept() < chance) {
            long seized = left * Math.max(0, Math.min(100, rolls.loss())) / 100;
            lost += seized;
            left -= seized;
            flags |= DispatchBoxBlockEntity.Shipment.INTERCEPTED;
        }

        // Cash scales with the grams that arrived: 10,000 × 570 / 1,000 = 5,700; zero grams gives
        // nothing instead of dividing by zero.
        long due = grams <= 0 ? 0 : (long) Math.floor((double) value * left / grams);
        // The middleman cut comes off due: a cut of 10 leaves 5,130, and a scam then halves that
        // to 2,565.
        due -= due * Math.max(0, Math.min(100, rolls.cut())) / 100;

        if (rolls.scam() < Config.SHIPPING_SCAM_PERCENT.get()) {
            due /= 2;
            flags |= DispatchBoxBlockEntity.Shipment.SCAMMED;
        }
        return new Outcome(lost, Math.max(0, due), flags);
    }

    /**
     * Your shipping credit: the share of grams that carry your own
     * uncut brand, scaled by your reputation. A brand that isn't yours
     * (or is cut) carries no credit for you.
     */
    public static double trust(ServerLevel level, UUID owner, List<ItemStack> pieces, List<Long> grams) {
        long total = 0;
        long own = 0;
        // Entry i of pieces belongs with entry i of grams; the two lists are walked together.
        for (int i = 0; i < pieces.size(); i++) {
            total += grams.get(i);
            BrandMark mark = Brand.mark(pieces.get(i));
            if (mark != null && owner.equals(mark.owner()) && !Brand.isCut(pieces.get(i))) {
                own += grams.get(i);
            }
        }
        // No grams at all, or none under the owner's own uncut brand, gives zero trust without
        // reading reputation.
        if (total <= 0 || own <= 0) {
            return 0;
        }
        double rep = Reputation.get(level).best(owner) / (double) Config.REP_MAX.get();
        // Reputation above REP_MAX is capped at 1, then scaled by the owned share; e.g. full
        // reputation with 300 of 1,200 g branded gives 0.25.
        return Math.min(1, rep) * own / total;
    }

    /** Does this piece fill {@code order}? Right product at right grade. */
    public static boolean fits(ShippingOrders.Order order, ItemStack piece) {
        return productOf(piece) == order.ware() && Grade.of(piece) >= order.minGrade();
    }

    /**
     * A rolled shipment: when it comes back, its total grams and its
     * outcome.
     */
    public record Sent(long back, long total, Outcome outcome) {}

    public static Sent ship(ServerLevel level, UUID owner, List<ItemStack> pieces, List<Long> grams,
                            long value, boolean order) {
        long total = 0;
        for (long g : grams) {
            total += g;
        }
        // Charges the full package weight against the daily limit.
        return ship(level, owner, pieces, grams, value, order, total);
    }

    /**
     * @param weight grams to charge against the daily limit.
     */
    public static Sent ship(ServerLevel level, UUID owner, List<ItemStack> pieces, List<Long> grams,
                            long value, boolean order, long weight) {
        long total = 0;
        for (long g : grams) {
            total += g;
        }
        long now = level.getGameTime();
        DailyLimits limits = DailyLimits.get(level);
        long day = CalendarBridge.dayIndex(level, now);
        // today is the owner's running weight for this calendar day, this package included. It,
        // not the package alone, sets both the intercept chance and the trip length, so later
        // packages on the same day carry more risk and take longer.
        long today = limits.shippedOn(owner, day) + Math.max(0, weight);
        // A zero or negative weight adds nothing to the daily record.
        if (weight > 0) {
            limits.shipped(owner, day, weight);
        }

        // Heat adds to the same intercept roll, capped at 100%.
        double chance = Math.min(100, interceptChance(today, trust(level, owner, pieces, grams),
                order) + heatChance(limits.heat(owner, now)));
        // The losses and cash are still worked out from this package's own total and value.
        Outcome outcome = rollAt(total, value, chance, order, Rolls.of(level.random));
        long back = now + days(today) * CalendarBridge.dayTicks();
        return new Sent(back, total, outcome);
    }

    // --- cash ---

    /**
     * Pay {@code cents} to the player: into their purses first, the rest
     * as dirty notes where the inventory has room.
     *
     * @return cents actually paid
     */
    public static long payCash(Player player, long cents) {
        if (cents <= 0) {
            return 0;
        }
        // Purses take what they can first; only the remainder is turned into notes.
        long given = intoPurses(player, cents);
        for (ItemStack notes : MoneyAPI.dirtyCash(cents - given)) {
            if (notes.isEmpty()) {
                continue;
            }
            long each = MoneyAPI.cashValue(notes.copyWithCount(1));
            ItemStack handed = notes.copy();
            int before = handed.getCount();
            // Check for room without mutating, then give.
            if (player.getInventory().getFreeSlot() < 0 && player.getInventory().getSlotWithRemainingSpace(handed) < 0) {
                continue;
            }
            player.getInventory().add(handed);
            // Counts only the items add actually took, read from the drop in the copy's count,
            // times each note's value.
            given += (before - handed.getCount()) * each;
        }
        // Capped so the result never exceeds the amount asked for.
        given = Math.min(given, cents);
        if (given > 0) {
            player.getInventory().setChanged();
        }
        return given;
    }

    /**
     * Credit {@code cents} into the player's purses and return what fit.
     */
    public static long intoPurses(Player player, long cents) {
        long taken = 0;
        for (ItemStack stack : player.getInventory().items) {
            // Each purse gets only what is still owed; once the full amount is in, the loop keeps
            // walking but deposits nothing.
            if (taken < cents && stack.getItem() instanceof PurseItem) {
                taken += PurseItem.deposit(stack, cents - taken, true);
            }
        }
        ItemStack off = player.getOffhandItem();
        // The offhand purse is tried only after the main inventory.
        if (taken < cents && off.getItem() instanceof PurseItem) {
            taken += PurseItem.deposit(off, cents - taken, true);
        }
        if (taken > 0) {
            player.getInventory().setChanged();
        }
        return taken;
    }

    /** Take dirty cash out of the player's purses, up to {@code cents}.
     *  @return what actually came out, which may fall short */
    public static long outOfPurses(Player player, long cents) {
        long back = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (back < cents && stack.getItem() instanceof PurseItem) {
                // Each purse is asked only for what is still missing; the total falls short when
                // the purses hold less dirty cash than requested.
                back += PurseItem.withdrawDirty(stack, cents - back);
            }
        }
        // Offhand too.
        var off = player.getOffhandItem();
        if (back < cents && off.getItem() instanceof PurseItem) {
            back += PurseItem.withdrawDirty(off, cents - back);
        }
        if (back > 0) {
            player.getInventory().setChanged();
        }
        return back;
    }

    /** Free headroom across the player's purses. */
    public static long purseRoom(Player player) {
        long room = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof PurseItem) {
                // Adds up the headroom of every purse, the offhand included, with no cap.
                room += PurseItem.headroom(stack);
            }
        }
        if (player.getOffhandItem().getItem() instanceof PurseItem) {
            room += PurseItem.headroom(player.getOffhandItem());
        }
        return room;
    }

    // --- display ---

    /** Grams as people talk about them: "350 g", "1 kg", "2.5 kg". */
    public static String grams(long grams) {
        if (grams < 1000) {
            return grams + " g";
        }
        // Rounded to the nearest tenth of a kilogram: 1,250 g gives 13 tenths, shown as "1.3 kg",
        // and 9,960 g gives 100 tenths, shown as "10 kg".
        long tenths = Math.round(grams / 100.0); // kg in tenths
        return tenths % 10 == 0 ? (tenths / 10) + " kg" : (tenths / 10) + "." + (tenths % 10) + " kg";
    }

    /** Tell the player, if they're there to be told. */
    static void say(@Nullable Player player, String key) {
        if (player != null) {
            // The true flag shows the translated message above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable(key), true);
        }
    }
}
