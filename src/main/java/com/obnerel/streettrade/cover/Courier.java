package com.obnerel.streettrade.cover;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The courier dispatch: the cargo of one cover shop is carried to another cover shop of
 * the same owner, and the take comes back as dirty cash after the trip.
 */
public final class Courier {

    private static final long DAY = 24000L;

    private Courier() {}

    /** A product pack or a sold product: stuff the courier may carry. */
    public static boolean carries(ItemStack stack) {
        return !stack.isEmpty() && (Product.pack(stack) != null || Product.sold(stack) != null);
    }

    /** The product behind a cargo stack - packs hand over their product. */
    @Nullable
    private static Product productOf(ItemStack stack) {
        Product.Pack pack = Product.pack(stack);
        return pack != null ? pack.product() : Product.sold(stack);
    }

    /**
     * What a gram is worth, in cents: the middle of the product's price range, scaled by
     * the courier price percent, valued by the grade, raised by the distance bonus
     * ([courierBonusPer100] percent per 100 blocks, capped at [courierMaxBonus]), then
     * passed through the brand cut.
     */
    public static long perGram(ItemStack stack, int distance) {
        Product product = productOf(stack);
        if (product == null) return 0;
        // Example: a price range of 1000 to 2000 cents gives a middle of 1500; at a courier price
        // of 50 percent the grade is applied to 750.
        long middle = (product.minCents() + product.maxCents()) / 2;
        long base = Grade.price(middle * Config.COURIER_PRICE_PERCENT.get() / 100, Grade.of(stack));
        long bonus = Math.min(Config.COURIER_MAX_BONUS.get(),
                (long) (distance / 100) * Config.COURIER_BONUS_PER_100.get());
        return Brand.cutPrice(stack, base * (100 + bonus) / 100);
    }

    /**
     * What a gram is worth, in cents, for mixed stacks too: a mixture gets half of its
     * price percent's deviation from 100 (see {@link Mixing}).
     */
    public static long perGram(ServerLevel level, ItemStack stack, int distance) {
        long cents = perGram(stack, distance);
        if (!Mixing.isMixed(stack)) return cents;
        int price = Mixing.pricePercent(level.registryAccess(), stack);
        // Only half of the deviation counts: a 60 percent mixture loses 20 points and is paid 80
        // percent; 140 percent is paid 120 percent.
        return cents * (100 + (price - 100) / 2) / 100;
    }

    /** Round trip time in ticks, at least half a day. */
    public static long travelTicks(int distance) {
        // The trip goes there and back, hence twice the distance: 500 blocks at 1000 blocks per
        // day is 24000 ticks, one Minecraft day.
        long ticks = Math.round(2.0 * distance / Config.COURIER_BLOCKS_PER_DAY.get() * DAY);
        return Math.max(DAY / 2, ticks);
    }

    /**
     * The destination: the farthest other cover shop of the owner with villagers, within
     * the configured distance bracket; ties go to the lower position.
     */
    @Nullable
    public static CoverShopRegistry.Shop destination(ServerLevel level, BlockPos from, UUID owner) {
        CoverShopRegistry.Shop best = null;
        long bestDistance = -1;
        for (CoverShopRegistry.Shop shop : CoverShopRegistry.get(level).ownedBy(level, owner)) {
            if (shop.pos().equals(from) || shop.entry().villagers() <= 0) continue;
            long distance = distance(from, shop.pos());
            if (distance < Config.COURIER_MIN_DISTANCE.get()
                    || distance > Config.COURIER_MAX_DISTANCE.get()) continue;
            // A tie can only occur once best is set: distances are never negative, so the first
            // candidate always beats the starting -1 and best is never null when the tie branch
            // compares positions.
            if (distance > bestDistance || (distance == bestDistance && shop.pos().asLong() < best.pos().asLong())) {
                best = shop;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static int distance(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        // Only the horizontal distance counts; height is ignored and the result is rounded to
        // whole blocks.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    /**
     * Dispatch: load the cargo in order up to the capacity, value it at the departure
     * price, roll for getting caught and start the trip.
     */
    public static boolean send(ServerLevel level, BlockPos pos, CoverShopBlockEntity shop, Player player) {
        if (!shop.courierHired()) { say(player, "message.streettrade.courier.not_hired"); return false; }
        if (shop.away()) { say(player, "message.streettrade.courier.busy"); return false; }
        if (shop.cargo().isEmpty()) { say(player, "message.streettrade.courier.nothing"); return false; }
        CoverShopRegistry.Shop target = destination(level, pos, shop.owner());
        if (target == null) { say(player, "message.streettrade.courier.no_destination"); return false; }
        int distance = distance(pos, target.pos());
        // Capacity: grams per villager at the target, capped by the courier's capacity.
        long takes = (long) target.entry().villagers() * Config.COURIER_GRAMS_PER_VILLAGER.get();
        int room = (int) Math.min(Config.COURIER_CAPACITY_GRAMS.get(), takes);

        List<ItemStack> load = new ArrayList<>();
        int grams = 0;
        long total = 0;
        for (ItemStack stack : shop.cargo()) {
            int unit = Product.gramsPerItem(stack);
            // Whole items only: the remaining room divided by grams per item rounds down, so a
            // stack that no longer fits even one item is skipped and later, smaller stacks may
            // still fill the gap.
            int n = Math.min(stack.getCount(), (room - grams) / unit);
            if (n <= 0) continue;
            total += (long) n * unit * perGram(level, stack, distance);
            grams += n * unit;
            load.add(stack.copyWithCount(n));
        }
        if (grams <= 0) { say(player, "message.streettrade.courier.too_small"); return false; }
        // Remove the loaded items from the cargo.
        for (ItemStack taken : load) {
            for (ItemStack stack : shop.cargo()) {
                if (ItemStack.isSameItemSameComponents(stack, taken)) {
                    stack.shrink(taken.getCount());
                    break;
                }
            }
        }
        shop.clearEmptyCargo();
        // Roll for getting caught; the payout is fixed at departure.
        boolean caught = level.random.nextInt(100) < Config.COURIER_CAUGHT_PERCENT.get();
        // The courier cut is taken from the total, e.g. 1000 cents at 10 percent leaves 900; if
        // caught, nothing is due.
        long due = caught ? 0 : total - total * Config.COURIER_CUT_PERCENT.get() / 100;
        long ticks = travelTicks(distance);
        shop.startTrip(level.getGameTime() + ticks, due, caught, grams, target.pos().asLong());
        player.displayClientMessage(Component.translatable(
                "message.streettrade.courier.sent", grams, distance, Math.max(1, (int) Math.ceil(ticks / 1200.0))), false);
        return true;
    }

    /**
     * The courier's return: pays the take out as dirty cash to the player, or reports
     * that the courier was caught.
     */
    public static boolean arrive(ServerLevel level, CoverShopBlockEntity shop, Player player) {
        if (!shop.away() || level.getGameTime() < shop.tripBack()) return false;
        long due = shop.tripDue();
        boolean caught = shop.tripCaught();
        int grams = shop.tripGrams();
        // The trip is ended before paying, so a repeated call sees the shop as no longer away and
        // returns false instead of paying twice.
        shop.endTrip();
        if (caught) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.courier.caught", grams), false);
            return true;
        }
        for (ItemStack notes : MoneyAPI.dirtyCash(due)) {
            // Notes that do not fit in the inventory are dropped at the player rather than lost.
            if (!player.addItem(notes)) player.drop(notes, false);
        }
        player.displayClientMessage(Component.translatable(
                "message.streettrade.courier.arrived", grams, MoneyAPI.format(due)), false);
        return true;
    }

    /** Minutes left on a running trip, 0 when none. */
    public static int minutesLeft(ServerLevel level, CoverShopBlockEntity shop) {
        if (!shop.away()) return 0;
        long left = Math.max(0, shop.tripBack() - level.getGameTime());
        // Rounds up, so a trip that is due in less than a minute still shows one minute until it
        // is back.
        return (int) Math.ceil(left / 1200.0);
    }

    private static void say(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
