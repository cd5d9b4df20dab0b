/*
 * Declares every block entity type of the mod in one deferred register under the streettrade
 * namespace and ties each type to the block or blocks that may carry it. Each holder passes a
 * builder lambda that runs only when the register fires on the mod event bus, so the ModBlocks
 * holders are read at that point rather than at class load. register must be called once with the
 * mod event bus during setup, and the holders stay unbound until then. The string given to each
 * entry becomes the type's id, which is written with the block entity into saved chunks.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.automation.AutoScaleBlockEntity;
import com.obnerel.streettrade.automation.DispatchStationBlockEntity;
import com.obnerel.streettrade.automation.GrowCabinetBlockEntity;
import com.obnerel.streettrade.automation.HydraulicPressBlockEntity;
import com.obnerel.streettrade.automation.MixingMachineBlockEntity;
import com.obnerel.streettrade.automation.OrderStationBlockEntity;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.automation.ShakerSieveBlockEntity;
import com.obnerel.streettrade.automation.TabletMachineBlockEntity;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.coca.ExtractionBarrelBlockEntity;
import com.obnerel.streettrade.cover.CoverShopBlockEntity;
import com.obnerel.streettrade.crop.PlantLampBlockEntity;
import com.obnerel.streettrade.crop.WeedCropBlockEntity;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.LabBenchBlockEntity;
import com.obnerel.streettrade.lab.LabOvenBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.laundering.LaundromatBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.mix.MixingTableBlockEntity;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.shrooms.DehydratorBlockEntity;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entities registered to their blocks. */
public final class ModBlockEntities {

    /**
     * The class holds only static registrations and is never instantiated.
     */
    private ModBlockEntities() {}

    /**
     * This must stay declared above the holders: static fields initialize in textual order, and
     * every holder calls register on it, so it would still be null if declared later. Its
     * namespace prefixes every id, so the plant entry becomes streettrade:plant.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "streettrade");

    /**
     * The type is valid only on the drying rack block; build(null) supplies no data fixer type, as
     * every entry here does.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DryingRackBlockEntity>> DRYING_RACK =
            BLOCK_ENTITIES.register("drying_rack",
                    () -> BlockEntityType.Builder.of(DryingRackBlockEntity::new, ModBlocks.DRYING_RACK.get())
                            .build(null));

    /**
     * The constructor reference must take the position and block state that the type passes when
     * it creates the entity for a placed or loaded block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlantLampBlockEntity>> PLANT_LAMP =
            BLOCK_ENTITIES.register("plant_lamp",
                    () -> BlockEntityType.Builder.of(PlantLampBlockEntity::new, ModBlocks.PLANT_LAMP.get())
                            .build(null));

    /**
     * Renaming "scale" would change the id stored in saved chunks, so existing scale entities
     * would no longer match this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScaleBlockEntity>> SCALE =
            BLOCK_ENTITIES.register("scale",
                    () -> BlockEntityType.Builder.of(ScaleBlockEntity::new, ModBlocks.SCALE.get())
                            .build(null));

    /**
     * This is a separate type from SHAKER_SIEVE further down, and each one is valid only on its
     * own block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SieveBlockEntity>> SIEVE =
            BLOCK_ENTITIES.register("sieve",
                    () -> BlockEntityType.Builder.of(SieveBlockEntity::new, ModBlocks.SIEVE.get())
                            .build(null));

    /**
     * The hash press block is fetched inside the supplier because its holder has no value until
     * blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HashPressBlockEntity>> HASH_PRESS =
            BLOCK_ENTITIES.register("hash_press",
                    () -> BlockEntityType.Builder.of(HashPressBlockEntity::new, ModBlocks.HASH_PRESS.get())
                            .build(null));

    /** The launderer. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LaundromatBlockEntity>> LAUNDROMAT =
            BLOCK_ENTITIES.register("laundromat",
                    () -> BlockEntityType.Builder.of(
                            LaundromatBlockEntity::new,
                            ModBlocks.LAUNDROMAT.get()).build(null));

    /**
     * Code that needs this type at runtime calls COVER_SHOP.get(), which works only after the
     * register has fired.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoverShopBlockEntity>> COVER_SHOP =
            BLOCK_ENTITIES.register("cover_shop",
                    () -> BlockEntityType.Builder.of(
                            CoverShopBlockEntity::new,
                            ModBlocks.COVER_SHOP.get()).build(null));

    /**
     * This is distinct from DISPATCH_STATION further down; the two blocks do not share a type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DispatchBoxBlockEntity>> DISPATCH_BOX =
            BLOCK_ENTITIES.register("dispatch_box",
                    () -> BlockEntityType.Builder.of(
                            DispatchBoxBlockEntity::new,
                            ModBlocks.DISPATCH_BOX.get()).build(null));

    /**
     * This is separate from MIXING_MACHINE, and each type accepts only its own block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MixingTableBlockEntity>> MIXING_TABLE =
            BLOCK_ENTITIES.register("mixing_table",
                    () -> BlockEntityType.Builder.of(MixingTableBlockEntity::new, ModBlocks.MIXING_TABLE.get())
                            .build(null));

    /**
     * The valid block set holds just the order terminal, and ORDER_STATION has its own type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OrderTerminalBlockEntity>> ORDER_TERMINAL =
            BLOCK_ENTITIES.register("order_terminal",
                    () -> BlockEntityType.Builder.of(
                            OrderTerminalBlockEntity::new,
                            ModBlocks.ORDER_TERMINAL.get()).build(null));

    /**
     * Each holder is a static final field, so its entry is queued when this class initializes,
     * before register is called.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShellCompanyBlockEntity>> SHELL_COMPANY =
            BLOCK_ENTITIES.register("shell_company",
                    () -> BlockEntityType.Builder.of(
                            ShellCompanyBlockEntity::new,
                            ModBlocks.SHELL_COMPANY.get()).build(null));

    /** The cellar lab. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CellarLabBlockEntity>> CELLAR_LAB =
            BLOCK_ENTITIES.register("cellar_lab",
                    () -> BlockEntityType.Builder.of(
                            CellarLabBlockEntity::new,
                            ModBlocks.CELLAR_LAB.get()).build(null));

    /** The dehydrator. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DehydratorBlockEntity>> DEHYDRATOR =
            BLOCK_ENTITIES.register("dehydrator",
                    () -> BlockEntityType.Builder.of(
                            DehydratorBlockEntity::new,
                            ModBlocks.DEHYDRATOR.get()).build(null));

    /** The extraction barrel. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ExtractionBarrelBlockEntity>> EXTRACTION_BARREL =
            BLOCK_ENTITIES.register("extraction_barrel",
                    () -> BlockEntityType.Builder.of(
                            ExtractionBarrelBlockEntity::new,
                            ModBlocks.EXTRACTION_BARREL.get()).build(null));

    /**
     * The lab bench gets its own type, separate from the oven and pill press below.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LabBenchBlockEntity>> LAB_BENCH =
            BLOCK_ENTITIES.register("lab_bench",
                    () -> BlockEntityType.Builder.of(LabBenchBlockEntity::new, ModBlocks.LAB_BENCH.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LabOvenBlockEntity>> LAB_OVEN =
            BLOCK_ENTITIES.register("lab_oven",
                    () -> BlockEntityType.Builder.of(LabOvenBlockEntity::new, ModBlocks.LAB_OVEN.get())
                            .build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PillPressBlockEntity>> PILL_PRESS =
            BLOCK_ENTITIES.register("pill_press",
                    () -> BlockEntityType.Builder.of(PillPressBlockEntity::new, ModBlocks.PILL_PRESS.get())
                            .build(null));

    /**
     * The weed crop block is bound to this type, under the id streettrade:weed_crop.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WeedCropBlockEntity>> WEED_CROP =
            BLOCK_ENTITIES.register("weed_crop",
                    () -> BlockEntityType.Builder.of(WeedCropBlockEntity::new, ModBlocks.WEED_CROP.get())
                            .build(null));

    /**
     * The seed breeder type is valid only on the seed breeder block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SeedBreederBlockEntity>> SEED_BREEDER =
            BLOCK_ENTITIES.register("seed_breeder",
                    () -> BlockEntityType.Builder.of(SeedBreederBlockEntity::new, ModBlocks.SEED_BREEDER.get())
                            .build(null));

    /** The dry room. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DryRoomBlockEntity>> DRY_ROOM =
            BLOCK_ENTITIES.register("dry_room",
                    () -> BlockEntityType.Builder.of(
                            DryRoomBlockEntity::new,
                            ModBlocks.DRY_ROOM.get()).build(null));

    /** The greenhouse. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreenhouseBlockEntity>> GREENHOUSE =
            BLOCK_ENTITIES.register("greenhouse",
                    () -> BlockEntityType.Builder.of(
                            GreenhouseBlockEntity::new,
                            ModBlocks.GREENHOUSE.get()).build(null));

    /** Extraction plant and lab reactor share one block entity. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PlantBlockEntity>> PLANT =
            BLOCK_ENTITIES.register("plant",
                    () -> BlockEntityType.Builder.of(
                            PlantBlockEntity::new,
                            ModBlocks.EXTRACTION_PLANT.get(), ModBlocks.LAB_REACTOR.get()).build(null));

    /** The autoscale. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AutoScaleBlockEntity>> AUTO_SCALE =
            BLOCK_ENTITIES.register("auto_scale",
                    () -> BlockEntityType.Builder.of(
                            AutoScaleBlockEntity::new,
                            ModBlocks.AUTO_SCALE.get()).build(null));

    /** The shaker sieve. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShakerSieveBlockEntity>> SHAKER_SIEVE =
            BLOCK_ENTITIES.register("shaker_sieve",
                    () -> BlockEntityType.Builder.of(
                            ShakerSieveBlockEntity::new,
                            ModBlocks.SHAKER_SIEVE.get()).build(null));

    /** The hydraulic press. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydraulicPressBlockEntity>> HYDRAULIC_PRESS =
            BLOCK_ENTITIES.register("hydraulic_press",
                    () -> BlockEntityType.Builder.of(
                            HydraulicPressBlockEntity::new,
                            ModBlocks.HYDRAULIC_PRESS.get()).build(null));

    /** The tablet machine. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TabletMachineBlockEntity>> TABLET_MACHINE =
            BLOCK_ENTITIES.register("tablet_machine",
                    () -> BlockEntityType.Builder.of(
                            TabletMachineBlockEntity::new,
                            ModBlocks.TABLET_MACHINE.get()).build(null));

    /** The mixing machine. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MixingMachineBlockEntity>> MIXING_MACHINE =
            BLOCK_ENTITIES.register("mixing_machine",
                    () -> BlockEntityType.Builder.of(
                            MixingMachineBlockEntity::new,
                            ModBlocks.MIXING_MACHINE.get()).build(null));

    /** The dispatch station. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DispatchStationBlockEntity>> DISPATCH_STATION =
            BLOCK_ENTITIES.register("dispatch_station",
                    () -> BlockEntityType.Builder.of(
                            DispatchStationBlockEntity::new,
                            ModBlocks.DISPATCH_STATION.get()).build(null));

    /** The grow cabinet. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrowCabinetBlockEntity>> GROW_CABINET =
            BLOCK_ENTITIES.register("grow_cabinet",
                    () -> BlockEntityType.Builder.of(
                            GrowCabinetBlockEntity::new,
                            ModBlocks.GROW_CABINET.get()).build(null));

    /** The order station. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OrderStationBlockEntity>> ORDER_STATION =
            BLOCK_ENTITIES.register("order_station",
                    () -> BlockEntityType.Builder.of(
                            OrderStationBlockEntity::new,
                            ModBlocks.ORDER_STATION.get()).build(null));

    /**
     * Call this once with the mod event bus during mod construction: the entries are already
     * queued by static initialization, and the register adds them when the block entity type
     * registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
