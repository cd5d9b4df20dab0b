package com.obnerel.streettrade.supplier;

import com.obnerel.streettrade.registry.ModItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The supplier types, in chain order. Each has a key, a post in the village
 * register, an optional hideout structure and starter items.
 */
public enum SupplierType {

    /**
     * Declaration order is the chain order. next() and byId() use ordinal, so reordering changes
     * both the chain and the meaning of stored ids.
     */
    SEEDS("seeds", "supplier", null,
            List.of(() -> new ItemStack(ModItems.WEED_SEED.get(), SupplierCatalog.STARTER_SEEDS))),
    SPORES("spores", "supplier_spores", "mushroom_hut",
            List.of(() -> new ItemStack(ModItems.SPORE_SYRINGE.get()),
                    () -> new ItemStack(ModItems.GROW_SUBSTRATE.get()))),
    IMPORT("import", "supplier_import", "smuggler_shack",
            List.of(() -> new ItemStack(ModItems.COCA_SEED.get(), 2))),
    CHEMIST("chemist", "supplier_chemist", "chemist_trailer",
            List.of(() -> new ItemStack(ModItems.HAMMER.get())));

    private final String key;
    private final String post;
    @Nullable
    private final String hideout;
    /** Starter item stacks for this supplier type. */
    private final List<java.util.function.Supplier<ItemStack>> starter;

    SupplierType(String key, String post, @Nullable String hideout,
                 List<java.util.function.Supplier<ItemStack>> starter) {
        this.key = key;
        this.post = post;
        this.hideout = hideout;
        this.starter = starter;
    }

    public String key() {
        return key;
    }

    /** The post key in the village register. */
    public String post() {
        return post;
    }

    @Nullable
    public ResourceLocation hideout() {
        // Hideout names resolve in the "streettrade" namespace.
        return hideout == null ? null : ResourceLocation.fromNamespaceAndPath("streettrade", hideout);
    }

    /** Fresh copies of the starter stacks. */
    public List<ItemStack> starter() {
        return starter.stream().map(java.util.function.Supplier::get).toList();
    }

    /**
     * The next supplier in the chain, or null after the last.
     */
    @Nullable
    public SupplierType next() {
        int index = ordinal() + 1;
        return index < values().length ? values()[index] : null;
    }

    /**
     * An unknown key silently maps to SEEDS and never returns null.
     */
    public static SupplierType byKey(String key) {
        for (SupplierType type : values()) {
            if (type.key.equals(key)) return type;
        }
        return SEEDS;
    }

    public static SupplierType byId(int id) {
        // An out-of-range id, including a negative one, maps to SEEDS.
        return id >= 0 && id < values().length ? values()[id] : SEEDS;
    }
}
