/*
 * Declares every block of the "streettrade" namespace as a deferred registry entry and, for all
 * but the two crop blocks, a matching block item with the same id. Each block field holds a
 * supplier, so the block and its property set are only built when NeoForge fires the block
 * registration event. Property sets shared by whole families come from small private helpers:
 * structure parts, the glass part, the controller blocks built on plantProperties, seedbeds and
 * the automation machines. Static fields initialise in text order, so the two DeferredRegister
 * fields must stay above every field that registers through them. register must be given the mod
 * event bus before registration runs, or none of these entries ever exist.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.automation.AutoMachineBlock;
import com.obnerel.streettrade.automation.AutoScaleBlockEntity;
import com.obnerel.streettrade.automation.DispatchStationBlockEntity;
import com.obnerel.streettrade.automation.GrowCabinetBlockEntity;
import com.obnerel.streettrade.automation.HydraulicPressBlockEntity;
import com.obnerel.streettrade.automation.MixingMachineBlockEntity;
import com.obnerel.streettrade.automation.OrderStationBlockEntity;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.automation.ShakerSieveBlockEntity;
import com.obnerel.streettrade.automation.TabletMachineBlockEntity;
import com.obnerel.streettrade.cellar.CellarLabBlock;
import com.obnerel.streettrade.cellar.CellarLabPartBlock;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.coca.ExtractionBarrelBlock;
import com.obnerel.streettrade.cover.CoverShopBlock;
import com.obnerel.streettrade.crop.GrowFrameBlock;
import com.obnerel.streettrade.crop.PlantLampBlock;
import com.obnerel.streettrade.crop.SeedbedBlock;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.dispatch.DispatchBoxBlock;
import com.obnerel.streettrade.drying.DryingRackBlock;
import com.obnerel.streettrade.dryroom.DryRoomBlock;
import com.obnerel.streettrade.greenhouse.GreenhouseBlock;
import com.obnerel.streettrade.hash.HashPressBlock;
import com.obnerel.streettrade.hash.SieveBlock;
import com.obnerel.streettrade.lab.FumeHoodBlock;
import com.obnerel.streettrade.lab.LabBenchBlock;
import com.obnerel.streettrade.lab.LabOvenBlock;
import com.obnerel.streettrade.lab.PillPressBlock;
import com.obnerel.streettrade.laundering.LaundromatBlock;
import com.obnerel.streettrade.laundering.ShellCompanyBlock;
import com.obnerel.streettrade.mix.MixingTableBlock;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.packing.ScaleBlock;
import com.obnerel.streettrade.plant.PlantBlock;
import com.obnerel.streettrade.shrooms.DehydratorBlock;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.terminal.OrderTerminalBlock;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block registry: registers every block and, where the block is placeable by hand, its block item.
 */
public final class ModBlocks {

    /**
     * Deferred register for blocks in the "streettrade" namespace. It must stay the first static
     * field, because every later field calls BLOCKS.register during class initialisation and would
     * hit a null reference if this were declared below them.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("streettrade");
    /**
     * Deferred register for the block items made by blockWithItem. It must also be initialised
     * before the first blockWithItem call below.
     */
    public static final DeferredRegister.Items BLOCK_ITEMS =
            DeferredRegister.createItems("streettrade");

    /**
     * Registered without a block item, so this class gives the crop no item form. noCollission
     * lets entities walk through it, instabreak breaks it in one hit, randomTicks makes the game
     * deliver random ticks to it, and PushReaction.DESTROY makes a piston break it instead of
     * moving it.
     */
    public static final DeferredBlock<WeedCropBlock> WEED_CROP = BLOCKS.register("weed_crop",
            () -> new WeedCropBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollission().randomTicks()
                    .instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));

    /**
     * noOcclusion stops the block from hiding the faces of its neighbours. ignitedByLava lets
     * nearby lava set it alight. PushReaction.BLOCK makes pistons unable to move it at all.
     */
    public static final DeferredBlock<Block> DRYING_RACK = BLOCKS.register("drying_rack",
            () -> new DryingRackBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2.0f).sound(SoundType.WOOD)
                    .ignitedByLava().noOcclusion().pushReaction(PushReaction.BLOCK)));
    /**
     * The item is registered under the same id as the block, so both appear as "drying_rack";
     * every pair below follows the same rule.
     */
    public static final DeferredItem<BlockItem> DRYING_RACK_ITEM = blockWithItem("drying_rack", DRYING_RACK);

    /**
     * The single-argument strength sets hardness and blast resistance to the same value, 0.5 here,
     * so the scale is quick to mine and easy to blow up. Pistons break it.
     */
    public static final DeferredBlock<Block> SCALE = BLOCKS.register("scale",
            () -> new ScaleBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(0.5f).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final DeferredItem<BlockItem> SCALE_ITEM = blockWithItem("scale", SCALE);

    /**
     * Unlike the drying rack, no push reaction is set, so pistons treat the sieve with the default
     * behaviour.
     */
    public static final DeferredBlock<Block> SIEVE = BLOCKS.register("sieve",
            () -> new SieveBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD)
                    .ignitedByLava().noOcclusion()));
    public static final DeferredItem<BlockItem> SIEVE_ITEM = blockWithItem("sieve", SIEVE);

    /**
     * Same pattern as the sieve with a metal sound and a higher single strength of 2.5 for both
     * hardness and resistance.
     */
    public static final DeferredBlock<Block> HASH_PRESS = BLOCKS.register("hash_press",
            () -> new HashPressBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2.5f).sound(SoundType.METAL)
                    .noOcclusion()));
    public static final DeferredItem<BlockItem> HASH_PRESS_ITEM = blockWithItem("hash_press", HASH_PRESS);

    /**
     * The two-argument strength separates hardness 3.0 from blast resistance 1200.0, so the block
     * mines like an ordinary block but an explosion nearby leaves it standing. The cover shop,
     * order terminal and shell company below use the same pair.
     */
    public static final DeferredBlock<Block> LAUNDROMAT = BLOCKS.register("laundromat",
            () -> new LaundromatBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(3.0f, 1200.0f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> LAUNDROMAT_ITEM = blockWithItem("laundromat", LAUNDROMAT);

    public static final DeferredBlock<Block> COVER_SHOP = BLOCKS.register("cover_shop",
            () -> new CoverShopBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3.0f, 1200.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> COVER_SHOP_ITEM = blockWithItem("cover_shop", COVER_SHOP);

    /**
     * Blast resistance 3,600,000 is three thousand times the 1200 of the shop blocks, so no
     * explosion breaks the dispatch box, while its hardness of 3.0 still lets a player mine it.
     */
    public static final DeferredBlock<Block> DISPATCH_BOX = BLOCKS.register("dispatch_box",
            () -> new DispatchBoxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3.0f, 3_600_000.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> DISPATCH_BOX_ITEM = blockWithItem("dispatch_box", DISPATCH_BOX);

    /**
     * Plain wooden furniture block: hardness and resistance 2.5, and noOcclusion so its neighbours
     * still render their faces.
     */
    public static final DeferredBlock<Block> MIXING_TABLE = BLOCKS.register("mixing_table",
            () -> new MixingTableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2.5f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> MIXING_TABLE_ITEM = blockWithItem("mixing_table", MIXING_TABLE);

    /**
     * Shares the hardness 3.0, resistance 1200.0 pair of the laundromat, with a metal sound.
     */
    public static final DeferredBlock<Block> ORDER_TERMINAL = BLOCKS.register("order_terminal",
            () -> new OrderTerminalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0f, 1200.0f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> ORDER_TERMINAL_ITEM = blockWithItem("order_terminal", ORDER_TERMINAL);

    /**
     * Same explosion-resistant pair as the cover shop, with the same wood colour and sound.
     */
    public static final DeferredBlock<Block> SHELL_COMPANY = BLOCKS.register("shell_company",
            () -> new ShellCompanyBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3.0f, 1200.0f).sound(SoundType.WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> SHELL_COMPANY_ITEM = blockWithItem("shell_company", SHELL_COMPANY);

    /**
     * Controller of the cellar lab. It leaves out noOcclusion, so it occludes like a full block.
     * requiresCorrectToolForDrops means that breaking it without a suitable tool drops nothing.
     */
    public static final DeferredBlock<Block> CELLAR_LAB = BLOCKS.register("cellar_lab",
            () -> new CellarLabBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.5f, 1200.0f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> CELLAR_LAB_ITEM = blockWithItem("cellar_lab", CELLAR_LAB);
    /**
     * Casing and vat both use CellarLabPartBlock and differ only in map colour. Their blast
     * resistance of 6.0 is far below the controller's 1200.0, so an explosion can remove the parts
     * while the controller survives.
     */
    public static final DeferredBlock<Block> CELLAR_LAB_CASING = BLOCKS.register("cellar_lab_casing",
            () -> new CellarLabPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0f, 6.0f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> CELLAR_LAB_CASING_ITEM = blockWithItem("cellar_lab_casing", CELLAR_LAB_CASING);
    public static final DeferredBlock<Block> CELLAR_LAB_VAT = BLOCKS.register("cellar_lab_vat",
            () -> new CellarLabPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(3.0f, 6.0f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> CELLAR_LAB_VAT_ITEM = blockWithItem("cellar_lab_vat", CELLAR_LAB_VAT);

    /**
     * Random ticks are enabled, so the game calls the block's random tick handling on it at the
     * usual random rate.
     */
    public static final DeferredBlock<Block> GROW_BOX = BLOCKS.register("grow_box",
            () -> new GrowBoxBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_WHITE).strength(0.8f)
                    .sound(SoundType.BAMBOO_WOOD).randomTicks().noOcclusion()));
    public static final DeferredItem<BlockItem> GROW_BOX_ITEM = blockWithItem("grow_box", GROW_BOX);

    /**
     * Metal appliance with a single strength of 1.5 and noOcclusion.
     */
    public static final DeferredBlock<Block> DEHYDRATOR = BLOCKS.register("dehydrator",
            () -> new DehydratorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW).strength(1.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> DEHYDRATOR_ITEM = blockWithItem("dehydrator", DEHYDRATOR);

    /**
     * Second crop block, again without an item, with the same collision, break and piston settings
     * as WEED_CROP but the sweet berry bush sound.
     */
    public static final DeferredBlock<Block> COCA_CROP = BLOCKS.register("coca_crop",
            () -> new CocaCropBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).noCollission().randomTicks()
                    .instabreak().sound(SoundType.SWEET_BERRY_BUSH).pushReaction(PushReaction.DESTROY)));

    /**
     * Hardness and resistance 1.5 with the bamboo wood sound.
     */
    public static final DeferredBlock<Block> EXTRACTION_BARREL = BLOCKS.register("extraction_barrel",
            () -> new ExtractionBarrelBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).strength(1.5f).sound(SoundType.BAMBOO_WOOD).noOcclusion()));
    public static final DeferredItem<BlockItem> EXTRACTION_BARREL_ITEM = blockWithItem("extraction_barrel", EXTRACTION_BARREL);

    /**
     * Lab furniture with strength 2.5; the fume hood and pill press below follow the same metal
     * pattern with strengths 2.0 and 2.5.
     */
    public static final DeferredBlock<Block> LAB_BENCH = BLOCKS.register("lab_bench",
            () -> new LabBenchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> LAB_BENCH_ITEM = blockWithItem("lab_bench", LAB_BENCH);

    /**
     * The light function is evaluated per block state, so light follows LabOvenBlock.LIT: a state
     * with LIT true emits 9 and one with LIT false emits 0. LabOvenBlock must declare LIT in its
     * state definition, because getValue throws for a property the state does not have.
     */
    public static final DeferredBlock<Block> LAB_OVEN = BLOCKS.register("lab_oven",
            () -> new LabOvenBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3.0f).sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(LabOvenBlock.LIT) ? 9 : 0).noOcclusion()));
    public static final DeferredItem<BlockItem> LAB_OVEN_ITEM = blockWithItem("lab_oven", LAB_OVEN);

    public static final DeferredBlock<Block> FUME_HOOD = BLOCKS.register("fume_hood",
            () -> new FumeHoodBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2.0f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> FUME_HOOD_ITEM = blockWithItem("fume_hood", FUME_HOOD);

    public static final DeferredBlock<Block> PILL_PRESS = BLOCKS.register("pill_press",
            () -> new PillPressBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN).strength(2.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> PILL_PRESS_ITEM = blockWithItem("pill_press", PILL_PRESS);

    /**
     * Controller of the dry room. Its four structure blocks below all come from part, so they
     * share one property set and differ only in map colour.
     */
    public static final DeferredBlock<Block> DRY_ROOM = BLOCKS.register("dry_room",
            () -> new DryRoomBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GRAY).strength(3.0f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> DRY_ROOM_ITEM = blockWithItem("dry_room", DRY_ROOM);
    /**
     * The supplier calls part on each registration attempt, so every structure block gets its own
     * fresh Properties and StructurePartBlock instance.
     */
    public static final DeferredBlock<Block> DRY_ROOM_WALL = BLOCKS.register("dry_room_wall",
            () -> part(MapColor.COLOR_LIGHT_GRAY));
    public static final DeferredItem<BlockItem> DRY_ROOM_WALL_ITEM = blockWithItem("dry_room_wall", DRY_ROOM_WALL);
    public static final DeferredBlock<Block> DRY_ROOM_FRAME = BLOCKS.register("dry_room_frame",
            () -> part(MapColor.WOOD));
    public static final DeferredItem<BlockItem> DRY_ROOM_FRAME_ITEM = blockWithItem("dry_room_frame", DRY_ROOM_FRAME);
    public static final DeferredBlock<Block> DRY_ROOM_DEHUMIDIFIER = BLOCKS.register("dry_room_dehumidifier",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> DRY_ROOM_DEHUMIDIFIER_ITEM = blockWithItem("dry_room_dehumidifier", DRY_ROOM_DEHUMIDIFIER);
    public static final DeferredBlock<Block> DRY_ROOM_FAN = BLOCKS.register("dry_room_fan",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> DRY_ROOM_FAN_ITEM = blockWithItem("dry_room_fan", DRY_ROOM_FAN);

    /**
     * Greenhouse controller. Its frame, irrigation, lamp rail, fan and filter parts use part,
     * while its glass uses glassPart so it stays see-through.
     */
    public static final DeferredBlock<Block> GREENHOUSE = BLOCKS.register("greenhouse",
            () -> new GreenhouseBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN).strength(3.0f).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> GREENHOUSE_ITEM = blockWithItem("greenhouse", GREENHOUSE);
    public static final DeferredBlock<Block> GREENHOUSE_FRAME = BLOCKS.register("greenhouse_frame",
            () -> part(MapColor.SNOW));
    public static final DeferredItem<BlockItem> GREENHOUSE_FRAME_ITEM = blockWithItem("greenhouse_frame", GREENHOUSE_FRAME);
    /**
     * Only structure block built with glassPart, giving it glass rendering and glass sound inside
     * the greenhouse.
     */
    public static final DeferredBlock<Block> GREENHOUSE_GLASS = BLOCKS.register("greenhouse_glass",
            () -> glassPart());
    public static final DeferredItem<BlockItem> GREENHOUSE_GLASS_ITEM = blockWithItem("greenhouse_glass", GREENHOUSE_GLASS);
    public static final DeferredBlock<Block> GREENHOUSE_IRRIGATION = BLOCKS.register("greenhouse_irrigation",
            () -> part(MapColor.COLOR_BROWN));
    public static final DeferredItem<BlockItem> GREENHOUSE_IRRIGATION_ITEM = blockWithItem("greenhouse_irrigation", GREENHOUSE_IRRIGATION);
    public static final DeferredBlock<Block> GREENHOUSE_LAMP_RAIL = BLOCKS.register("greenhouse_lamp_rail",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> GREENHOUSE_LAMP_RAIL_ITEM = blockWithItem("greenhouse_lamp_rail", GREENHOUSE_LAMP_RAIL);
    public static final DeferredBlock<Block> GREENHOUSE_FAN = BLOCKS.register("greenhouse_fan",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> GREENHOUSE_FAN_ITEM = blockWithItem("greenhouse_fan", GREENHOUSE_FAN);
    public static final DeferredBlock<Block> GREENHOUSE_FILTER = BLOCKS.register("greenhouse_filter",
            () -> part(MapColor.COLOR_GRAY));
    public static final DeferredItem<BlockItem> GREENHOUSE_FILTER_ITEM = blockWithItem("greenhouse_filter", GREENHOUSE_FILTER);

    /**
     * Built from the nested PlantBlock.Extraction with plantProperties, then surrounded by five
     * part blocks whose only difference is map colour.
     */
    public static final DeferredBlock<Block> EXTRACTION_PLANT = BLOCKS.register("extraction_plant",
            () -> new PlantBlock.Extraction(plantProperties(MapColor.COLOR_CYAN)));
    public static final DeferredItem<BlockItem> EXTRACTION_PLANT_ITEM = blockWithItem("extraction_plant", EXTRACTION_PLANT);
    public static final DeferredBlock<Block> EXTRACTION_CASING = BLOCKS.register("extraction_casing",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> EXTRACTION_CASING_ITEM = blockWithItem("extraction_casing", EXTRACTION_CASING);
    public static final DeferredBlock<Block> EXTRACTION_BOILER = BLOCKS.register("extraction_boiler",
            () -> part(MapColor.COLOR_ORANGE));
    public static final DeferredItem<BlockItem> EXTRACTION_BOILER_ITEM = blockWithItem("extraction_boiler", EXTRACTION_BOILER);
    public static final DeferredBlock<Block> EXTRACTION_COLUMN = BLOCKS.register("extraction_column",
            () -> part(MapColor.COLOR_LIGHT_GRAY));
    public static final DeferredItem<BlockItem> EXTRACTION_COLUMN_ITEM = blockWithItem("extraction_column", EXTRACTION_COLUMN);
    public static final DeferredBlock<Block> EXTRACTION_TANK = BLOCKS.register("extraction_tank",
            () -> part(MapColor.COLOR_BLUE));
    public static final DeferredItem<BlockItem> EXTRACTION_TANK_ITEM = blockWithItem("extraction_tank", EXTRACTION_TANK);
    public static final DeferredBlock<Block> EXTRACTION_CONDENSER = BLOCKS.register("extraction_condenser",
            () -> part(MapColor.COLOR_CYAN));
    public static final DeferredItem<BlockItem> EXTRACTION_CONDENSER_ITEM = blockWithItem("extraction_condenser", EXTRACTION_CONDENSER);

    /**
     * Reactor controller, the nested PlantBlock.Reactor with the same plantProperties; its five
     * parts again come from part.
     */
    public static final DeferredBlock<Block> LAB_REACTOR = BLOCKS.register("lab_reactor",
            () -> new PlantBlock.Reactor(plantProperties(MapColor.COLOR_LIGHT_BLUE)));
    public static final DeferredItem<BlockItem> LAB_REACTOR_ITEM = blockWithItem("lab_reactor", LAB_REACTOR);
    public static final DeferredBlock<Block> REACTOR_CASING = BLOCKS.register("reactor_casing",
            () -> part(MapColor.SNOW));
    public static final DeferredItem<BlockItem> REACTOR_CASING_ITEM = blockWithItem("reactor_casing", REACTOR_CASING);
    public static final DeferredBlock<Block> REACTOR_VESSEL = BLOCKS.register("reactor_vessel",
            () -> part(MapColor.COLOR_LIGHT_BLUE));
    public static final DeferredItem<BlockItem> REACTOR_VESSEL_ITEM = blockWithItem("reactor_vessel", REACTOR_VESSEL);
    public static final DeferredBlock<Block> REACTOR_COOLER = BLOCKS.register("reactor_cooler",
            () -> part(MapColor.ICE));
    public static final DeferredItem<BlockItem> REACTOR_COOLER_ITEM = blockWithItem("reactor_cooler", REACTOR_COOLER);
    public static final DeferredBlock<Block> REACTOR_FILTER = BLOCKS.register("reactor_filter",
            () -> part(MapColor.COLOR_GRAY));
    public static final DeferredItem<BlockItem> REACTOR_FILTER_ITEM = blockWithItem("reactor_filter", REACTOR_FILTER);
    public static final DeferredBlock<Block> REACTOR_HOOD = BLOCKS.register("reactor_hood",
            () -> part(MapColor.METAL));
    public static final DeferredItem<BlockItem> REACTOR_HOOD_ITEM = blockWithItem("reactor_hood", REACTOR_HOOD);

    /**
     * The three seedbeds share the same SeedbedBlock class and pass the int mix argument 1, 2 or
     * 3; loam gets 1, rich gets 2 and prime gets 3, each with its own map colour.
     */
    public static final DeferredBlock<Block> SEEDBED_LOAM = BLOCKS.register("seedbed_loam",
            () -> seedbed(1, MapColor.DIRT));
    public static final DeferredItem<BlockItem> SEEDBED_LOAM_ITEM = blockWithItem("seedbed_loam", SEEDBED_LOAM);
    public static final DeferredBlock<Block> SEEDBED_RICH = BLOCKS.register("seedbed_rich",
            () -> seedbed(2, MapColor.COLOR_BROWN));
    public static final DeferredItem<BlockItem> SEEDBED_RICH_ITEM = blockWithItem("seedbed_rich", SEEDBED_RICH);
    public static final DeferredBlock<Block> SEEDBED_PRIME = BLOCKS.register("seedbed_prime",
            () -> seedbed(3, MapColor.COLOR_BLACK));
    public static final DeferredItem<BlockItem> SEEDBED_PRIME_ITEM = blockWithItem("seedbed_prime", SEEDBED_PRIME);
    /**
     * Same light rule as the lab oven but brighter: a state with PlantLampBlock.LIT true emits
     * level 15, the maximum, and one with LIT false emits 0.
     */
    public static final DeferredBlock<Block> PLANT_LAMP = BLOCKS.register("plant_lamp",
            () -> new PlantLampBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).strength(1.5f).sound(SoundType.GLASS)
                    .noOcclusion().lightLevel(s -> s.getValue(PlantLampBlock.LIT) ? 15 : 0)));
    public static final DeferredItem<BlockItem> PLANT_LAMP_ITEM = blockWithItem("plant_lamp", PLANT_LAMP);

    /**
     * forceSolidOff keeps the frame from being counted as solid whatever its shape. Pistons break
     * it, and lava can set it alight.
     */
    public static final DeferredBlock<Block> GROW_FRAME = BLOCKS.register("grow_frame",
            () -> new GrowFrameBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(1.0f).sound(SoundType.WOOD)
                    .noOcclusion().forceSolidOff().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final DeferredItem<BlockItem> GROW_FRAME_ITEM = blockWithItem("grow_frame", GROW_FRAME);

    // --- Automation machines (all share AutoMachineBlock) ---
    private static DeferredBlock<Block> auto(String id, BiFunction<BlockPos, BlockState, BlockEntity> be) {
        // Every automation machine is the same AutoMachineBlock class with one shared property
        // set; only the id and the block entity factory change. be is a constructor reference
        // taking (BlockPos, BlockState), so for example auto("auto_scale",
        // AutoScaleBlockEntity::new) registers the block "auto_scale" whose entity factory is the
        // AutoScaleBlockEntity constructor. Because it registers through BLOCKS, it may only be
        // called after BLOCKS is initialised.
        return BLOCKS.register(id, () -> new AutoMachineBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).strength(3.5f, 6.0f).sound(SoundType.METAL)
                .noOcclusion().requiresCorrectToolForDrops(), be));
    }
    /**
     * Each machine field is followed by its item with the same id, as with the hand-registered
     * blocks.
     */
    public static final DeferredBlock<Block> AUTO_SCALE = auto("auto_scale", AutoScaleBlockEntity::new);
    public static final DeferredItem<BlockItem> AUTO_SCALE_ITEM = blockWithItem("auto_scale", AUTO_SCALE);
    public static final DeferredBlock<Block> SHAKER_SIEVE = auto("shaker_sieve", ShakerSieveBlockEntity::new);
    public static final DeferredItem<BlockItem> SHAKER_SIEVE_ITEM = blockWithItem("shaker_sieve", SHAKER_SIEVE);
    public static final DeferredBlock<Block> HYDRAULIC_PRESS = auto("hydraulic_press", HydraulicPressBlockEntity::new);
    public static final DeferredItem<BlockItem> HYDRAULIC_PRESS_ITEM = blockWithItem("hydraulic_press", HYDRAULIC_PRESS);
    public static final DeferredBlock<Block> TABLET_MACHINE = auto("tablet_machine", TabletMachineBlockEntity::new);
    public static final DeferredItem<BlockItem> TABLET_MACHINE_ITEM = blockWithItem("tablet_machine", TABLET_MACHINE);
    public static final DeferredBlock<Block> MIXING_MACHINE = auto("mixing_machine", MixingMachineBlockEntity::new);
    public static final DeferredItem<BlockItem> MIXING_MACHINE_ITEM = blockWithItem("mixing_machine", MIXING_MACHINE);
    public static final DeferredBlock<Block> DISPATCH_STATION = auto("dispatch_station", DispatchStationBlockEntity::new);
    public static final DeferredItem<BlockItem> DISPATCH_STATION_ITEM = blockWithItem("dispatch_station", DISPATCH_STATION);
    public static final DeferredBlock<Block> GROW_CABINET = auto("grow_cabinet", GrowCabinetBlockEntity::new);
    public static final DeferredItem<BlockItem> GROW_CABINET_ITEM = blockWithItem("grow_cabinet", GROW_CABINET);
    public static final DeferredBlock<Block> ORDER_STATION = auto("order_station", OrderStationBlockEntity::new);
    public static final DeferredItem<BlockItem> ORDER_STATION_ITEM = blockWithItem("order_station", ORDER_STATION);
    public static final DeferredBlock<Block> SEED_BREEDER = auto("seed_breeder", SeedBreederBlockEntity::new);
    public static final DeferredItem<BlockItem> SEED_BREEDER_ITEM = blockWithItem("seed_breeder", SEED_BREEDER);

    /**
     * Shared properties for the PlantBlock controllers: hardness and resistance 3.0, metal sound,
     * and tool-dependent drops. Properties.of() builds a new object on every call, so each
     * controller gets its own instance.
     */
    private static BlockBehaviour.Properties plantProperties(MapColor colour) {
        return BlockBehaviour.Properties.of().mapColor(colour).strength(3.0f)
                .sound(SoundType.METAL).requiresCorrectToolForDrops();
    }

    /**
     * The mix argument is handed to SeedbedBlock unchanged. Strength 0.6 and the gravel sound are
     * the same for all three seedbeds, and without noOcclusion they occlude like full blocks.
     */
    private static Block seedbed(int mix, MapColor colour) {
        return new SeedbedBlock(BlockBehaviour.Properties.of()
                .mapColor(colour).strength(0.6f).sound(SoundType.GRAVEL), mix);
    }

    /**
     * Common property set for multiblock structure parts: hardness and resistance 3.0, metal
     * sound, pistons cannot move them, and they drop nothing unless broken with a suitable tool.
     */
    private static StructurePartBlock part(MapColor colour) {
        return new StructurePartBlock(BlockBehaviour.Properties.of().mapColor(colour)
                .strength(3.0f).sound(SoundType.METAL).pushReaction(PushReaction.BLOCK)
                .requiresCorrectToolForDrops());
    }

    /**
     * Glass variant of part. MapColor.NONE keeps it off maps. The four false predicates stop mobs
     * from spawning on it, stop it conducting redstone, stop it suffocating entities inside it and
     * stop it blocking the view. Its strength is 1.5 instead of the 3.0 used by part.
     */
    private static StructurePartBlock glassPart() {
        return new StructurePartBlock(BlockBehaviour.Properties.of().mapColor(MapColor.NONE)
                .strength(1.5f).sound(SoundType.GLASS).noOcclusion()
                .isValidSpawn((state, level, pos, type) -> false)
                .isRedstoneConductor((state, level, pos) -> false)
                .isSuffocating((state, level, pos) -> false)
                .isViewBlocking((state, level, pos) -> false)
                .pushReaction(PushReaction.BLOCK)
                .requiresCorrectToolForDrops());
    }

    /**
     * Private constructor so the class, which only holds static registry entries, is never
     * instantiated.
     */
    private ModBlocks() {}

    /**
     * Registers a plain BlockItem for the given block under name through BLOCK_ITEMS. The name is
     * passed separately, so keeping it equal to the block id is up to the caller; nothing here
     * checks it. It is public, so other classes can pair further blocks the same way.
     */
    public static DeferredItem<BlockItem> blockWithItem(String name,
                                                        DeferredBlock<? extends Block> block) {
        return BLOCK_ITEMS.registerSimpleBlockItem(name, block);
    }

    /**
     * Hooks both deferred registers onto the mod event bus. Until this runs, none of the suppliers
     * above are invoked and every DeferredBlock and DeferredItem in this class stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ITEMS.register(modEventBus);
    }
}
