/*
 * Registers every item of the mod on one deferred items register: crop seeds, graded crop and lab
 * products, plain inputs, packs, consumables and tools. The weed and coca seeds fetch their crop
 * block from ModBlocks inside their suppliers, so those block holders must resolve by the time the
 * item suppliers run. A static block fills an ordered map of pack items keyed by a short good
 * prefix and a size key. pack later turns the longer product key back into such a map key. Every
 * holder here resolves only after register has hooked ITEMS onto the mod event bus.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.brand.BrandStampItem;
import com.obnerel.streettrade.brand.CuttingAgentItem;
import com.obnerel.streettrade.consume.JointItem;
import com.obnerel.streettrade.consume.SwallowItem;
import com.obnerel.streettrade.consume.ToolItem;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.lab.HammerItem;
import com.obnerel.streettrade.packing.PackItem;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.quality.GradedItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All mod items: crops and their products, lab goods, packs, consumables
 * and tools.
 */
public final class ModItems {

    /**
     * Shared by all declarations below, including the pack items added from the static block.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("streettrade");

    // ---- Weed ----
    /** Seed that plants the weed crop. */
    public static final DeferredItem<Item> WEED_SEED = ITEMS.register("weed_seed",
            () -> new StrainSeedItem(ModBlocks.WEED_CROP.get(), new Item.Properties()));

    /**
     * The one-argument overload gives default properties, so this item stacks to the usual limit.
     */
    public static final DeferredItem<Item> PLANT_FERTILIZER = ITEMS.registerSimpleItem("plant_fertilizer");

    /**
     * Crop outputs and their derived products are GradedItem instances. Bags, syringes, substrate
     * and solvents stay plain items.
     */
    public static final DeferredItem<Item> WEED_BUD = ITEMS.register("weed_bud",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> DRIED_WEED_BUD = ITEMS.register("dried_weed_bud",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> EMPTY_BAG = ITEMS.registerSimpleItem("empty_bag", new Item.Properties());

    public static final DeferredItem<Item> WEED_BAG = ITEMS.register("weed_bag",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> WEED_TRIM = ITEMS.register("weed_trim",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> KIEF = ITEMS.register("kief",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> HASH = ITEMS.register("hash",
            () -> new GradedItem(new Item.Properties()));

    // ---- Shrooms ----

    public static final DeferredItem<Item> SPORE_SYRINGE = ITEMS.registerSimpleItem("spore_syringe",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> GROW_SUBSTRATE = ITEMS.registerSimpleItem("grow_substrate",
            new Item.Properties());

    public static final DeferredItem<Item> FRESH_MUSHROOM = ITEMS.register("fresh_mushroom",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> DRIED_MUSHROOM = ITEMS.register("dried_mushroom",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> SHROOM_BAG = ITEMS.register("shroom_bag",
            () -> new GradedItem(new Item.Properties()));

    // ---- Cocaine processing ----

    /** Seed that plants the coca crop. */
    public static final DeferredItem<Item> COCA_SEED = ITEMS.register("coca_seed",
            () -> new ItemNameBlockItem(ModBlocks.COCA_CROP.get(), new Item.Properties()));

    public static final DeferredItem<Item> COCA_LEAF = ITEMS.register("coca_leaf",
            () -> new GradedItem(new Item.Properties()));

    /**
     * Many consumable inputs here stack only to 16 instead of the default.
     */
    public static final DeferredItem<Item> SOLVENT = ITEMS.registerSimpleItem("solvent",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> COCA_PASTE = ITEMS.register("coca_paste",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> COCAINE = ITEMS.register("cocaine",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> COKE_BAG = ITEMS.register("coke_bag",
            () -> new GradedItem(new Item.Properties()));

    // ---- Lab chemistry ----

    public static final DeferredItem<Item> PRECURSOR = ITEMS.registerSimpleItem("precursor",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> REAGENT = ITEMS.registerSimpleItem("reagent",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> CRYSTAL_MIX = ITEMS.registerSimpleItem("crystal_mix",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> CRYSTAL_SHEET = ITEMS.registerSimpleItem("crystal_sheet",
            new Item.Properties().stacksTo(16));

    /**
     * Crystal and its bag are plain items, while crack and its bag are GradedItem instances.
     */
    public static final DeferredItem<Item> CRYSTAL = ITEMS.registerSimpleItem("crystal", new Item.Properties());

    public static final DeferredItem<Item> CRYSTAL_BAG = ITEMS.registerSimpleItem("crystal_bag",
            new Item.Properties());

    public static final DeferredItem<Item> CRACK = ITEMS.register("crack",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> CRACK_BAG = ITEMS.register("crack_bag",
            () -> new GradedItem(new Item.Properties()));

    public static final DeferredItem<Item> KEROSENE = ITEMS.registerSimpleItem("kerosene",
            new Item.Properties().stacksTo(16));

    // ---- Packs ----
    // Key = "<good>_<size>". Every good gets every size except gram and kilo;
    // only coke and crystal also get a kilo pack.
    public static final Map<String, DeferredItem<Item>> PACKS = new LinkedHashMap<>();

    static {
        // Each row is {registry prefix, product key handed to PackItem}. They differ for
        // shroom/shrooms and coke/cocaine, which is why pack has to translate keys back.
        String[][] goods = {
                {"weed", "weed"}, {"shroom", "shrooms"}, {"coke", "cocaine"},
                {"crystal", "crystal"}, {"crack", "crack"}};
        for (String[] good : goods) {
            // Every value of PackSize is visited, so a new size is picked up automatically for all
            // five goods.
            for (PackSize size : PackSize.values()) {
                // Gram packs are never registered here. Kilo is left to the second loop, so it
                // goes only to two goods.
                if (size == PackSize.GRAM || size == PackSize.KILO) continue;
                // For the row {"coke", "cocaine"}, the registry name is "coke_" plus the size key,
                // while the PackItem receives "cocaine".
                String name = good[0] + "_" + size.key();
                // good and size are fresh per iteration, so each supplier captures its own pair
                // and builds its PackItem only when the register fires. LinkedHashMap keeps
                // insertion order: goods in table order, then sizes in enum order.
                PACKS.put(name, ITEMS.register(name,
                        () -> new PackItem(
                                new Item.Properties(), good[1], size)));
            }
        }
        // Kilo packs for coke and crystal are added last, after all other packs in PACKS.
        for (String[] good : new String[][]{{"coke", "cocaine"}, {"crystal", "crystal"}}) {
            String name = good[0] + "_" + PackSize.KILO.key();
            PACKS.put(name, ITEMS.register(name,
                    () -> new PackItem(
                            new Item.Properties(), good[1], PackSize.KILO)));
        }
    }

    public static final DeferredItem<Item> ROLLING_PAPERS = ITEMS.registerSimpleItem("rolling_papers",
            new Item.Properties());

    public static final DeferredItem<Item> JOINT = ITEMS.register("joint",
            () -> new JointItem(new Item.Properties()));

    /**
     * The pipe gets 64 durability, which in vanilla also holds it to one per stack. The boolean
     * given to ToolItem is true here and false for the snort tube.
     */
    public static final DeferredItem<Item> GLASS_PIPE = ITEMS.register("glass_pipe",
            () -> new ToolItem(
                    new Item.Properties().durability(64), true));

    /**
     * No durability here, so the stack limit of one is set explicitly.
     */
    public static final DeferredItem<Item> SNORT_TUBE = ITEMS.register("snort_tube",
            () -> new ToolItem(
                    new Item.Properties().stacksTo(1), false));

    /**
     * SwallowItem gets true here and false for PILL.
     */
    public static final DeferredItem<Item> CALMEX = ITEMS.register("calmex",
            () -> new SwallowItem(
                    new Item.Properties(), true));

    /**
     * Breaks after 64 uses, like the glass pipe.
     */
    public static final DeferredItem<Item> HAMMER = ITEMS.register("hammer",
            () -> new HammerItem(
                    new Item.Properties().durability(64)));

    /**
     * All three crates stack to 16.
     */
    public static final DeferredItem<Item> COCA_CRATE = ITEMS.registerSimpleItem("coca_crate",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> REAGENT_CRATE = ITEMS.registerSimpleItem("reagent_crate",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> PRECURSOR_CRATE = ITEMS.registerSimpleItem("precursor_crate",
            new Item.Properties().stacksTo(16));

    public static final DeferredItem<Item> PILL_POWDER = ITEMS.registerSimpleItem("pill_powder",
            new Item.Properties());

    public static final DeferredItem<Item> PILL_BINDER = ITEMS.registerSimpleItem("pill_binder",
            new Item.Properties());

    public static final DeferredItem<Item> PILL = ITEMS.register("pill",
            () -> new SwallowItem(new Item.Properties(), false));

    public static final DeferredItem<Item> BURNER_PHONE = ITEMS.registerSimpleItem("burner_phone",
            new Item.Properties().stacksTo(16));

    /**
     * Limited to one per stack.
     */
    public static final DeferredItem<Item> BRAND_STAMP = ITEMS.register("brand_stamp",
            () -> new BrandStampItem(
                    new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> CUTTING_AGENT = ITEMS.register("cutting_agent",
            () -> new CuttingAgentItem(new Item.Properties()));

    /** Looks up the pack item for a product key and size; null if none is registered. */
    public static Item pack(String productKey, PackSize size) {
        // Inverts the goods table, from the product key PackItem holds back to the registry
        // prefix. Registry prefixes such as "coke" or "shroom" are not accepted as input and give
        // null.
        String prefix = switch (productKey) {
            case "weed" -> "weed";
            case "shrooms" -> "shroom";
            case "cocaine" -> "coke";
            case "crystal" -> "crystal";
            case "crack" -> "crack";
            default -> null;
        };
        // size must be non-null whenever the key is known, since key() is called on it. Example:
        // ("cocaine", KILO) looks up "coke_" plus the kilo key and finds it. ("weed", KILO) and
        // any GRAM request find nothing.
        DeferredItem<Item> e = prefix == null ? null
                : PACKS.get(prefix + "_" + size.key());
        // get() resolves the holder, so this lookup only works after the items register has fired.
        return e == null ? null : e.get();
    }

    private ModItems() {}

    public static void register(IEventBus modEventBus) {
        // Hooks ITEMS onto the bus, seeds and pack items included.
        ITEMS.register(modEventBus);
    }
}
