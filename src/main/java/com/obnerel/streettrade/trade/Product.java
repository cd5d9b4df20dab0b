/*
 * Maps each traded product to a key, the item sold, a price range in cents, heat and fine factors,
 * a share value, an optional weighed item and its loose items. The static lookups turn an item
 * stack into a product, pack or weight by scanning the constants in declaration order, so the
 * first match wins. Fine weight multiplies pack grams by the fineness factor, which puts bags and
 * loose items on one scale.
 */
package com.obnerel.streettrade.trade;

import com.obnerel.streettrade.packing.PackItem;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public enum Product {
    WEED("weed", ModItems.WEED_BAG, 800, 1400, 1.0, 1.0, 60, ModItems.DRIED_WEED_BUD,
            List.of(ModItems.WEED_BUD, ModItems.DRIED_WEED_BUD, ModItems.WEED_TRIM)),
    HASH("hash", ModItems.HASH, 2000, 3200, 1.0, 1.0, 30, null,
            List.of(ModItems.KIEF)),
    SHROOMS("shrooms", ModItems.SHROOM_BAG, 1000, 1600, 1.0, 1.0, 25, ModItems.DRIED_MUSHROOM,
            List.of(ModItems.FRESH_MUSHROOM, ModItems.DRIED_MUSHROOM)),
    PILLS("pills", ModItems.PILL, 1000, 2500, 1.5, 1.5, 25, null,
            List.of(ModItems.PILL_POWDER)),
    CRYSTAL("crystal", ModItems.CRYSTAL_BAG, 2500, 4500, 2.0, 3.0, 12, ModItems.CRYSTAL,
            List.of(ModItems.CRYSTAL_MIX, ModItems.CRYSTAL_SHEET, ModItems.CRYSTAL)),
    COCAINE("cocaine", ModItems.COKE_BAG, 6000, 10000, 3.0, 4.0, 15, ModItems.COCAINE,
            List.of(ModItems.COCA_LEAF, ModItems.COCA_PASTE, ModItems.COCAINE)),
    CRACK("crack", ModItems.CRACK_BAG, 5500, 9000, 3.5, 4.0, 12, ModItems.CRACK,
            List.of(ModItems.CRACK));

    private final String key;
    private final Supplier<? extends Item> sold;
    /**
     * Every constant's gap between minCents and maxCents is a multiple of 50, which rollPrice's
     * 50-cent steps rely on to reach the top of the range.
     */
    private final int minCents;
    private final int maxCents;
    private final double heat;
    private final double fine;
    private final int share;
    @Nullable
    private final Supplier<? extends Item> weighed;
    /**
     * Consulted only by fineFactor, to give ingredients and loose forms their product's fineness.
     */
    private final List<Supplier<? extends Item>> loose;

    Product(String key, Supplier<? extends Item> sold, int minCents, int maxCents,
            double heat, double fine, int share, @Nullable Supplier<? extends Item> weighed,
            List<Supplier<? extends Item>> loose) {
        this.key = key;
        this.sold = sold;
        this.minCents = minCents;
        this.maxCents = maxCents;
        this.heat = heat;
        this.fine = fine;
        this.share = share;
        this.weighed = weighed;
        this.loose = loose;
    }

    public String key() {
        return key;
    }

    public Item soldItem() {
        return sold.get();
    }

    public double heat() {
        return heat;
    }

    public double fine() {
        return fine;
    }

    public int share() {
        return share;
    }

    public int minCents() {
        return minCents;
    }

    public int maxCents() {
        return maxCents;
    }

    @Nullable
    public Item weighedItem() {
        // Null when the product has no weighed item.
        return weighed == null ? null : weighed.get();
    }

    public Component displayName() {
        // For example, WEED gives the key product.streettrade.weed.
        return Component.translatable("product.streettrade." + key);
    }

    public int rollPrice(RandomSource random) {
        // Picks a whole number of 50-cent steps above minCents. For WEED, (1400 - 800) / 50 + 1 =
        // 13 choices, giving 800, 850 up to 1400 inclusive. When the gap is not a multiple of 50,
        // integer division drops the remainder and maxCents cannot be reached.
        return minCents + random.nextInt(((maxCents - minCents) / 50) + 1) * 50;
    }

    @Nullable
    public static Product sold(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        for (Product product : values()) {
            // Only the sold item counts here; weighed and loose items never match.
            if (stack.is(product.sold.get())) {
                return product;
            }
        }
        return null;
    }

    /** A pack in hand: which product, and which size its label reads. */
    public record Pack(Product product, PackSize size) {
    }

    @Nullable
    public static Pack pack(ItemStack stack) {
        // Rejects any stack that is not a PackItem, and any PackItem whose product is unset.
        if (stack.isEmpty() || !(stack.getItem() instanceof PackItem item) || item.product() == null) {
            return null;
        }
        return new Pack(item.product(), item.size());
    }

    /**
     * How many grams one item of this stack weighs: a labelled bag's mass, or a
     * single gram for anything loose.
     */
    public static int gramsPerItem(ItemStack stack) {
        return stack.getItem() instanceof PackItem item ? item.size().grams() : 1;
    }

    /**
     * The item a deal hands out at this size: the loose sold item for a gram deal,
     * or that size's label for a bag.
     */
    @Nullable
    public Item packItem(PackSize size) {
        // GRAM deals hand out the loose sold item, while larger sizes look up the labelled item by
        // this product's key.
        return size == PackSize.GRAM ? sold.get() : ModItems.pack(key, size);
    }

    /** The product whose {@linkplain #weighed weighed} item this stack is, if any. */
    @Nullable
    public static Product weighed(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        for (Product product : values()) {
            if (product.weighed != null && stack.is(product.weighed.get())) {
                return product;
            }
        }
        return null;
    }

    /** The fineness factor of this item: its product's, or 1.0 for anything else. */
    public static double fineFactor(ItemStack stack) {
        // A labelled pack takes its label's product first, before the item scans below.
        Pack pack = pack(stack);
        if (pack != null) {
            return pack.product().fine;
        }
        // For each product the sold item is tested before its loose list. An item such as CRACK
        // appears only in CRACK's loose list, since its sold item is CRACK_BAG.
        for (Product product : values()) {
            if (stack.is(product.sold.get())) {
                return product.fine;
            }
            for (Supplier<? extends Item> item : product.loose) {
                if (stack.is(item.get())) {
                    return product.fine;
                }
            }
        }
        // Stacks tied to no product weigh at face value.
        return 1.0;
    }

    /**
     * The fine weight carried: count × grams per item × fineness, bags and loose
     * items alike.
     */
    public static double fineWeight(ItemStack stack) {
        // The cast makes the product double arithmetic. For example, 4 loose items of a product
        // with fine 3.0 give 4 × 1 × 3.0 = 12.0.
        return (double) stack.getCount() * gramsPerItem(stack) * fineFactor(stack);
    }

    @Nullable
    public static Product byKey(String key) {
        for (Product product : values()) {
            // The match is exact and case-sensitive, and a null or unknown key returns null.
            if (product.key.equals(key)) {
                return product;
            }
        }
        return null;
    }
}
