package com.obnerel.streettrade.dispatch;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.trade.Product;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player street orders for the dispatch box. An order names a product, a grade floor, a gram
 * quantity, a price percent and a deadline, and may add a strength band and a favourite effect.
 * A delivered or lapsed order is followed by a pause before the next one is rolled. Also tracks
 * each buyer's addiction hook. Stored with the overworld.
 */
public final class ShippingOrders extends SavedData {
    public static final String ID = "streettrade_shipping_orders";
    /** A standing order: what to ship, how much, at what price percent, until when, and when the next may come. */
    public record Order(String product, int minGrade, long grams, int percent, long until, long next,
                        int strMin, int strMax, String effect) {
        /** An order without strength or effect wishes. */
        public Order(String product, int minGrade, long grams, int percent, long until, long next) {
            // A strMax of 0 means the order has no wishes, as hasWish reads it.
            this(product, minGrade, grams, percent, until, next, 0, 0, "");
        }
        public boolean hasWish() {
            return strMax > 0;
        }
        public @Nullable ResourceLocation favourite() {
            // tryParse gives null for a malformed id, which is treated like having no favourite.
            return effect.isEmpty() ? null : ResourceLocation.tryParse(effect);
        }

        /**
         * Zero grams marks a placeholder that only carries the next roll time.
         */
        public boolean open() {
            return grams > 0;
        }
        public @Nullable Product ware() {
            return Product.byKey(product);
        }
        static Order none(long next) {
            return new Order("", 0, 0, 0, 0, next);
        }
    }

    private final Map<UUID, Order> orders = new HashMap<>();

    /**
     * Addiction points per player with the game time they were last set. Points fade by
     * {@link Config#MIX_ADDICTION_DECAY} per calendar day; hooked buyers order more and sooner.
     */
    private final Map<UUID, long[]> addiction = new HashMap<>();

    public static ShippingOrders get(ServerLevel level) {
        // This is always stored with the overworld, whichever level is passed in.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ShippingOrders::new, ShippingOrders::load), ID);
    }

    /** The player's open order right now. A lapsed order starts the pause; once there is no order
     *  or the pause is over, a fresh one is rolled. Null while there is no open order. */
    public @Nullable Order current(ServerLevel level, UUID player, long now) {
        long day = CalendarBridge.dayTicks();
        Order order = orders.get(player);
        // A lapsed order gets the full pause, not shortened by the hook, unlike delivered.
        if (order != null && order.open() && now > order.until()) {
            order = Order.none(now + Config.SHIPPING_ORDER_PAUSE_DAYS.get() * day);
            orders.put(player, order);
            setDirty();
        }
        // A roll also happens when the player has no entry at all. The new order is open at once.
        if (order == null || (!order.open() && now >= order.next())) {
            order = roll(level, player, now, level.random);
            orders.put(player, order);
            setDirty();
        }
        return order.open() ? order : null;
    }

    /** The stored order, without rolling a new one. */
    public @Nullable Order peek(UUID player) {
        return orders.get(player);
    }

    /** Install an order outright. */
    public void put(UUID player, Order order) {
        orders.put(player, order);
        setDirty();
    }

    /** Close the order and start the pause before the next one — the pause shrinks with the
     *  buyer's addiction hook, so a stronger craving brings the next order sooner. */
    public void delivered(UUID player, long now) {
        delivered(player, now, null);
    }

    public void delivered(UUID player, long now, @Nullable ServerLevel level) {
        double pause = Config.SHIPPING_ORDER_PAUSE_DAYS.get()
                * (double) CalendarBridge.dayTicks();
        if (level != null) {
            // A hook of 100 halves the pause, and a hook of 50 cuts it by a quarter.
            pause *= 1.0 - addiction(level, player) / 200.0; // max hook: twice as fast
        }
        orders.put(player, Order.none(now + Math.round(pause)));
        setDirty();
    }

    /** Current hook strength, decayed for the days since it was last set. */
    public int addiction(ServerLevel level, UUID player) {
        long[] a = addiction.get(player);
        if (a == null || a[0] <= 0) {
            return 0;
        }
        // Decay counts calendar-day boundaries crossed. For example, 60 points 3 days on with a
        // decay of 10 gives 30.
        long days = CalendarBridge.dayIndex(level, level.getGameTime())
                - CalendarBridge.dayIndex(level, a[1]);
        return (int) Math.max(0, a[0] - Math.max(0, days) * Config.MIX_ADDICTION_DECAY.get());
    }

    /** Add hook points, capped at 100; returns the new strength. */
    public int hook(ServerLevel level, UUID player, int points) {
        // The decayed value is taken first and the stamp reset to now, so decay restarts from this
        // call.
        int now = Math.min(100, addiction(level, player) + Math.max(0, points));
        if (now <= 0) {
            addiction.remove(player);
        } else {
            addiction.put(player, new long[]{now, level.getGameTime()});
        }
        setDirty();
        return now;
    }

    /** Roll a new order: a random product; lab tier sets the grade floor and, with reputation, the size. */
    static Order roll(ServerLevel level, UUID player, long now, RandomSource random) {
        Product[] all = Product.values();
        Product product = all[random.nextInt(all.length)];
        // the grade floor is gated by the player's best lab
        int tier = CellarLabs.get(level).best(player);
        // Ungraded products always get a floor of 0. Otherwise the floor is drawn from 0 up to the
        // tier, never above 3.
        int minGrade = graded(product) ? random.nextInt(Math.min(3, tier) + 1) : 0; // 0..min(3, tier)

        long grams = size(tier, Reputation.get(level).best(player));
        // a craving asks for more; rounded down to 10 g steps, 10 g floor
        int hooked = get(level).addiction(level, player);
        // For example, 500 g with a hook of 50 and a size setting of 40 grows by 20 percent to 600
        // g.
        grams = Math.max(10, Math.round(grams
                * (1.0 + hooked * Config.MIX_SHIP_ADDICTION_SIZE.get() / 10_000.0))
                / 10 * 10);

        int low = Config.SHIPPING_ORDER_MIN_PERCENT.get();
        int high = Math.max(low, Config.SHIPPING_ORDER_MAX_PERCENT.get());
        // The range is inclusive. high is raised to low if the config has them reversed.
        int percent = low + random.nextInt(high - low + 1);
        // the buyer names a strength band and, sometimes, a favourite effect
        int strMin = Mixing.baseStrength(product) + 1 + random.nextInt(3);
        int strMax = strMin + 2 + random.nextInt(2);
        String effect = "";
        List<ResourceLocation> good =
                MixTrade.goodEffects(level.registryAccess());
        // When effects exist, a favourite is picked half the time.
        if (!good.isEmpty() && random.nextBoolean()) {
            effect = good.get(random.nextInt(good.size())).toString();
        }
        return new Order(product.key(), minGrade, grams, percent,
                now + Config.SHIPPING_ORDER_DAYS.get() * CalendarBridge.dayTicks(), 0,
                strMin, strMax, effect);
    }

    /** Base gram quantity from the lab tier and the player's reputation. */
    public static long size(int labTier, int reputation) {
        // The tier is clamped to 0..3, and the default branch covers tier 0.
        long base = switch (Math.max(0, Math.min(3, labTier))) {
            case 1 -> Config.SHIPPING_ORDER_GRAMS_1.get();
            case 2 -> Config.SHIPPING_ORDER_GRAMS_2.get();
            case 3 -> Config.SHIPPING_ORDER_GRAMS_3.get();
            default -> Config.SHIPPING_ORDER_GRAMS_0.get();
        };
        double rep = Math.max(0, Math.min(Config.REP_MAX.get(), reputation))
                / (double) Config.REP_MAX.get();
        // For example, a base of 200 at half of REP_MAX gives 300.
        long grams = Math.round(base * (1.0 + rep)); // 1x at zero standing up to 2x at top
        return Math.max(10, (grams / 10) * 10); // whole 10 g steps, 10 g floor
    }

    /** Whether a product has grades — crystal and pills don't. */
    public static boolean graded(Product product) {
        return product != Product.CRYSTAL
                && product != Product.PILLS;
    }

    public static ShippingOrders load(CompoundTag tag, HolderLookup.Provider registries) {
        ShippingOrders data = new ShippingOrders();
        for (Tag t : tag.getList("Orders", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (!e.contains("Player")) {
                continue;
            }
            // Grams are clamped to zero or more. Missing strength keys read as 0, so the order
            // loads without wishes.
            data.orders.put(NbtUtils.loadUUID(e.get("Player")),
                    new Order(e.getString("Product"), e.getInt("MinGrade"), Math.max(0, e.getLong("Grams")),
                            e.getInt("Percent"), e.getLong("Until"), e.getLong("Next"),
                            e.getInt("StrMin"), e.getInt("StrMax"), e.getString("Effect")));
        }
        for (Tag t : tag.getList("Addiction", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // Entries with zero or fewer points are dropped, and points are capped at 100 as hook
            // does.
            if (e.contains("Player") && e.getInt("Points") > 0) {
                data.addiction.put(NbtUtils.loadUUID(e.get("Player")),
                        new long[]{Math.min(100, e.getInt("Points")), e.getLong("At")});
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        orders.forEach((player, order) -> {
            CompoundTag e = new CompoundTag();
            e.put("Player", NbtUtils.createUUID(player));
            e.putString("Product", order.product());
            e.putInt("MinGrade", order.minGrade());
            e.putLong("Grams", order.grams());
            e.putInt("Percent", order.percent());
            e.putLong("Until", order.until());
            e.putLong("Next", order.next());
            // Wish fields are written only when set. load reads absent ones as 0 and "".
            if (order.hasWish()) {
                e.putInt("StrMin", order.strMin());
                e.putInt("StrMax", order.strMax());
                e.putString("Effect", order.effect());
            }
            list.add(e);
        });
        tag.put("Orders", list);
        ListTag hooked = new ListTag();
        addiction.forEach((player, a) -> {
            CompoundTag e = new CompoundTag();
            e.put("Player", NbtUtils.createUUID(player));
            e.putInt("Points", (int) a[0]);
            e.putLong("At", a[1]);
            hooked.add(e);
        });
        tag.put("Addiction", hooked);
        return tag;
    }
}
