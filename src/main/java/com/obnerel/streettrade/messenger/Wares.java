/*
 * Keeps the catalogue that the messenger app lists and that action params name by key. Nothing is
 * cached: all() rebuilds the list on each call from the Product constants and then
 * StreetTradeApi.goods, and of and groupIcon filter that list. byKey resolves a single key without
 * listing. A key without a colon is taken as a curated short key, and one with a colon is parsed
 * as a registered goods id. Every Ware holds exactly one of product and goods, and its accessors
 * branch on whether product is null.
 */
package com.obnerel.streettrade.messenger;

import com.obnerel.streettrade.api.StreetGoods;
import com.obnerel.streettrade.api.StreetTradeApi;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The one product catalogue of the Street Trade Messenger — the curated {@link Product} kinds plus
 * anything a pack registered through {@link StreetTradeApi}. A {@link Ware}'s key is a curated
 * kind's short key ("weed") or a registered good's id (with a namespace).
 */
public final class Wares {
    private Wares() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("streettrade", path);
    }

    /** One buyable thing: its key, its group, and — for curated kinds — the {@link Product}. */
    public record Ware(String key, ResourceLocation group, @Nullable Product product,
                       @Nullable StreetGoods goods) {
        /** True for the curated kinds. */
        public boolean own() {
            // True exactly when product is set; goods is then null.
            return product != null;
        }

        public Component displayName() {
            // When product is null the methods below read goods without a check, relying on every
            // Ware holding one of the two.
            return product != null ? product.displayName() : goods.display().getHoverName();
        }

        public Component title() {
            // Curated titles come from a translation key built from the short key, separate from
            // the Product's own display name.
            return product != null
                    ? Component.translatable("app.streettrade.ware." + key)
                    : goods.display().getHoverName();
        }

        public ItemStack icon() {
            // Curated wares get a fresh stack of the sold item on each call; goods return their
            // display stack as is.
            return product != null ? new ItemStack(product.soldItem())
                    : goods.display();
        }

        public int minReputation() {
            // Curated wares need 0, so any reputation of zero or more unlocks them.
            return goods == null ? 0 : goods.minReputation();
        }

        public boolean unlocked(int reputation) {
            return reputation >= minReputation();
        }

        /** The quantity in the ware's own unit: "21x" for pieces, grams otherwise. */
        public String amount(long units) {
            // Curated products are always shown in grams; goods in a unit other than GRAM show a
            // count such as "21x".
            return product == null && goods.unit() != StreetGoods.Unit.GRAM
                    ? units + "x" : Shipping.grams(units);
        }

        public @Nullable Product product() {
            return product;
        }

        public @Nullable StreetGoods goods() {
            return goods;
        }
    }

    // --- groups ---
    public static final ResourceLocation CANNABIS = id("cannabis");
    public static final ResourceLocation PSYCHEDELICS = id("psychedelics");
    public static final ResourceLocation SYNTHETICS = id("synthetics");
    public static final ResourceLocation COCAINE = id("cocaine");

    /** Cannabis: weed and hash. Psychedelics: shrooms. Synthetics: pills and crystal. Cocaine: coke and crack. */
    public static ResourceLocation groupOf(Product product) {
        // A switch expression over the Product enum must be exhaustive, so a new constant will not
        // compile until it is mapped to a group here.
        return switch (product) {
            case WEED, HASH -> CANNABIS;
            case SHROOMS -> PSYCHEDELICS;
            case PILLS, CRYSTAL -> SYNTHETICS;
            case COCAINE, CRACK -> COCAINE;
        };
    }

    /** Every group — the curated four first, then whatever packs registered. */
    public static List<ResourceLocation> groups() {
        // A registered group whose id is already in the list is not added twice.
        List<ResourceLocation> out = new ArrayList<>(List.of(CANNABIS, PSYCHEDELICS, SYNTHETICS, COCAINE));
        for (StreetTradeApi.Group group : StreetTradeApi.groups()) {
            if (!out.contains(group.id())) out.add(group.id());
        }
        return out;
    }

    /** A group's page name — the pack's own name, or the translated curated one. */
    public static Component groupName(ResourceLocation group) {
        // Ids in the streettrade namespace never consult the registry and always use the
        // translation key built from the path.
        var registered = group.getNamespace().equals("streettrade")
                ? null : StreetTradeApi.group(group);
        return registered != null ? registered.name()
                : Component.translatable("app.streettrade.group." + group.getPath());
    }

    /** A group's tab icon — the pack's, or the first ware's icon. */
    public static ItemStack groupIcon(ResourceLocation group) {
        var registered = group.getNamespace().equals("streettrade")
                ? null : StreetTradeApi.group(group);
        if (registered != null) return new ItemStack(registered.icon());
        List<Ware> wares = of(group);
        // Groups without a pack icon fall back to their first ware's icon, or an empty stack when
        // the group has no wares.
        return wares.isEmpty() ? ItemStack.EMPTY : wares.get(0).icon();
    }

    /** All wares — the curated kinds first, then every registered good. */
    public static List<Ware> all() {
        List<Ware> out = new ArrayList<>();
        for (Product product : Product.values()) {
            out.add(new Ware(product.key(), groupOf(product), product, null));
        }
        for (StreetGoods goods : StreetTradeApi.goods()) {
            // A registered good's key is its full id string, which is the colon form byKey
            // expects.
            out.add(new Ware(goods.id().toString(), goods.group(), null, goods));
        }
        return out;
    }

    /** A group's wares, in catalogue order. */
    public static List<Ware> of(ResourceLocation group) {
        List<Ware> out = new ArrayList<>();
        for (Ware ware : all()) {
            // Keeps the order of all(): curated kinds first, then registered goods.
            if (ware.group().equals(group)) out.add(ware);
        }
        return out;
    }

    /** Resolves a key — curated short key or registered id — to its ware, or null. */
    public static @Nullable Ware byKey(String key) {
        // Null or empty keys resolve to nothing.
        if (key == null || key.isEmpty()) return null;
        // The presence of a colon alone decides between the curated path and the registry path.
        if (key.indexOf(':') < 0) {
            Product product = Product.byKey(key);
            return product == null ? null : new Ware(product.key(), groupOf(product), product, null);
        }
        ResourceLocation id = ResourceLocation.tryParse(key);
        StreetGoods goods = id == null ? null
                : StreetTradeApi.goods(id);
        // The returned ware's key is rebuilt from goods.id(), so it matches the one all() would
        // give.
        return goods == null ? null : new Ware(goods.id().toString(), goods.group(), null, goods);
    }

    /** The ware's icon, or empty for an unknown key. */
    public static ItemStack item(String key) {
        Ware ware = byKey(key);
        return ware == null ? ItemStack.EMPTY : ware.icon();
    }

    /** The item a ware is sold as. */
    static Item soldItem(Ware ware) {
        // Curated products sell as their Product item, registered goods as the item of their
        // StreetGoods.
        return ware.product() != null ? ware.product().soldItem() : ware.goods().item();
    }
}
