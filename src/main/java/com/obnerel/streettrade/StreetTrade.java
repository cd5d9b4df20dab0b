/*
 * Builds the mod's common setup and its single creative tab. The constructor passes the mod event
 * bus to each registry class so their deferred entries are created, and adds listeners for
 * capabilities, networking, custom registries and queued common-setup work. It also registers the
 * two config specs and a bank deposit listener. The creative tab lists items in a fixed order,
 * grouped by production chain, and the packs helper adds three pack sizes per product. The tab's
 * contents come from a lambda that runs only when the tab is filled, so every holder it reads must
 * already be registered by then.
 */
package com.obnerel.streettrade;

import com.mojang.logging.LogUtils;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.automation.AutoCapabilities;
import com.obnerel.streettrade.coca.CocaDispense;
import com.obnerel.streettrade.compat.RetailBridge;
import com.obnerel.streettrade.consume.ModConsume;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.drying.DryingRackItemHandler;
import com.obnerel.streettrade.dryroom.DryRoomItemHandler;
import com.obnerel.streettrade.greenhouse.GreenhouseCapabilities;
import com.obnerel.streettrade.laundering.BankSuspicion;
import com.obnerel.streettrade.legacy.LegacyFigures;
import com.obnerel.streettrade.messenger.CustomerChats;
import com.obnerel.streettrade.messenger.StreetApp;
import com.obnerel.streettrade.mix.MixEffect;
import com.obnerel.streettrade.mix.MixIngredient;
import com.obnerel.streettrade.network.StreetTradeNetwork;
import com.obnerel.streettrade.plant.PlantCapabilities;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModFluids;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModMenus;
import com.obnerel.streettrade.registry.ModRecipes;
import com.obnerel.streettrade.registry.ModStructures;
import com.obnerel.streettrade.station.StationItemHandler;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(StreetTrade.MODID)
public class StreetTrade {
    public static final String MODID = "streettrade";
    /**
     * A single shared logger, which the client entry point also uses for its setup message.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred register for creative tabs. Its entries become real only after the constructor puts
     * it on the mod bus, so MAIN_TAB must not be resolved before registration has run.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The tab sits after the vanilla Combat tab. Its icon is a supplier, so the bud item is looked
     * up only when the icon is needed, after item registration is done.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.streettrade"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModItems.WEED_BUD.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // The display order in this lambda is the order players see in the tab, so
                        // moving an accept call moves that item's slot.
                        output.accept(ModItems.WEED_SEED.get());
                        // Adds four more seed stacks, passing 1, 2, 3 and 4 to
                        // StrainSeedItem.with, each on a new ItemStack. With the plain seed above,
                        // the tab holds five seed entries in all.
                        for (int i = 1; i <= 4; i++) output.accept(StrainSeedItem.with(new ItemStack(ModItems.WEED_SEED.get()), i));
                        output.accept(ModItems.PLANT_FERTILIZER.get());
                        output.accept(ModBlocks.SEEDBED_LOAM_ITEM.get());
                        output.accept(ModBlocks.SEEDBED_RICH_ITEM.get());
                        output.accept(ModBlocks.SEEDBED_PRIME_ITEM.get());
                        output.accept(ModBlocks.PLANT_LAMP_ITEM.get());
                        output.accept(ModBlocks.GROW_FRAME_ITEM.get());
                        output.accept(ModItems.WEED_BUD.get());
                        output.accept(ModItems.DRIED_WEED_BUD.get());
                        output.accept(ModBlocks.DRYING_RACK_ITEM.get());
                        output.accept(ModBlocks.DRY_ROOM_ITEM.get());
                        output.accept(ModBlocks.DRY_ROOM_WALL_ITEM.get());
                        output.accept(ModBlocks.DRY_ROOM_FRAME_ITEM.get());
                        output.accept(ModBlocks.DRY_ROOM_DEHUMIDIFIER_ITEM.get());
                        output.accept(ModBlocks.DRY_ROOM_FAN_ITEM.get());
                        // the greenhouse and its parts
                        output.accept(ModBlocks.GREENHOUSE_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_FRAME_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_GLASS_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_IRRIGATION_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_LAMP_RAIL_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_FAN_ITEM.get());
                        output.accept(ModBlocks.GREENHOUSE_FILTER_ITEM.get());
                        // The controller block comes before its casing and part blocks, the same
                        // pattern as the greenhouse group above and the reactor group below.
                        output.accept(ModBlocks.EXTRACTION_PLANT_ITEM.get());
                        output.accept(ModBlocks.EXTRACTION_CASING_ITEM.get());
                        output.accept(ModBlocks.EXTRACTION_BOILER_ITEM.get());
                        output.accept(ModBlocks.EXTRACTION_COLUMN_ITEM.get());
                        output.accept(ModBlocks.EXTRACTION_TANK_ITEM.get());
                        output.accept(ModBlocks.EXTRACTION_CONDENSER_ITEM.get());
                        output.accept(ModBlocks.LAB_REACTOR_ITEM.get());
                        output.accept(ModBlocks.REACTOR_CASING_ITEM.get());
                        output.accept(ModBlocks.REACTOR_VESSEL_ITEM.get());
                        output.accept(ModBlocks.REACTOR_COOLER_ITEM.get());
                        output.accept(ModBlocks.REACTOR_FILTER_ITEM.get());
                        output.accept(ModBlocks.REACTOR_HOOD_ITEM.get());
                        output.accept(ModBlocks.SCALE_ITEM.get());
                        output.accept(ModItems.EMPTY_BAG.get());
                        output.accept(ModItems.WEED_BAG.get());
                        // Expands to the PACKS keys weed_eighth, weed_ounce and weed_brick, added
                        // in that order.
                        packs(output, "weed");
                        // hash
                        output.accept(ModItems.WEED_TRIM.get());
                        output.accept(ModBlocks.SIEVE_ITEM.get());
                        output.accept(ModItems.KIEF.get());
                        output.accept(ModBlocks.HASH_PRESS_ITEM.get());
                        output.accept(ModItems.HASH.get());
                        // mushrooms
                        output.accept(ModItems.GROW_SUBSTRATE.get());
                        output.accept(ModItems.SPORE_SYRINGE.get());
                        output.accept(ModBlocks.GROW_BOX_ITEM.get());
                        output.accept(ModItems.FRESH_MUSHROOM.get());
                        output.accept(ModBlocks.DEHYDRATOR_ITEM.get());
                        output.accept(ModItems.DRIED_MUSHROOM.get());
                        output.accept(ModItems.SHROOM_BAG.get());
                        packs(output, "shroom");
                        // the cocaine chain
                        output.accept(ModItems.COCA_SEED.get());
                        output.accept(ModItems.COCA_LEAF.get());
                        output.accept(ModItems.SOLVENT.get());
                        output.accept(ModBlocks.EXTRACTION_BARREL_ITEM.get());
                        output.accept(ModItems.COCA_PASTE.get());
                        output.accept(ModBlocks.LAB_BENCH_ITEM.get());
                        output.accept(ModItems.REAGENT.get());
                        output.accept(ModItems.COCAINE.get());
                        output.accept(ModItems.COKE_BAG.get());
                        packs(output, "coke");
                        // The key coke_kilo is not one of the three sizes that packs adds, so it
                        // is fetched by its own key right after them.
                        output.accept(ModItems.PACKS.get("coke_kilo").get());
                        output.accept(ModItems.CRACK.get());
                        output.accept(ModItems.CRACK_BAG.get());
                        // Crack gets its own bag and pack sizes, separate from the coke packs
                        // added a few lines above.
                        packs(output, "crack");
                        output.accept(ModItems.COCA_CRATE.get());
                        // the crystal chain
                        output.accept(ModItems.REAGENT_CRATE.get());
                        output.accept(ModItems.PRECURSOR.get());
                        output.accept(ModItems.CRYSTAL_MIX.get());
                        output.accept(ModBlocks.LAB_OVEN_ITEM.get());
                        output.accept(ModBlocks.FUME_HOOD_ITEM.get());
                        output.accept(ModItems.CRYSTAL_SHEET.get());
                        output.accept(ModItems.HAMMER.get());
                        output.accept(ModItems.CRYSTAL.get());
                        output.accept(ModItems.CRYSTAL_BAG.get());
                        packs(output, "crystal");
                        // The crystal kilo is fetched directly for the same reason as coke_kilo:
                        // packs only covers eighth, ounce and brick.
                        output.accept(ModItems.PACKS.get("crystal_kilo").get());
                        output.accept(ModItems.PRECURSOR_CRATE.get());
                        // the cellar lab and the pill press
                        output.accept(ModBlocks.CELLAR_LAB_ITEM.get());
                        output.accept(ModBlocks.CELLAR_LAB_CASING_ITEM.get());
                        output.accept(ModBlocks.CELLAR_LAB_VAT_ITEM.get());
                        output.accept(ModItems.PILL_POWDER.get());
                        output.accept(ModItems.PILL_BINDER.get());
                        output.accept(ModBlocks.PILL_PRESS_ITEM.get());
                        output.accept(ModItems.PILL.get());
                        // laundering and fronts
                        output.accept(ModBlocks.LAUNDROMAT_ITEM.get());
                        output.accept(ModBlocks.COVER_SHOP_ITEM.get());
                        output.accept(ModBlocks.ORDER_TERMINAL_ITEM.get());
                        output.accept(ModBlocks.SHELL_COMPANY_ITEM.get());
                        output.accept(ModItems.BURNER_PHONE.get());
                        // brand and cut
                        output.accept(ModItems.BRAND_STAMP.get());
                        output.accept(ModItems.CUTTING_AGENT.get());
                        output.accept(ModBlocks.MIXING_TABLE_ITEM.get());
                        output.accept(ModItems.KEROSENE.get());
                        // automated machines
                        output.accept(ModBlocks.AUTO_SCALE_ITEM.get());
                        output.accept(ModBlocks.SHAKER_SIEVE_ITEM.get());
                        output.accept(ModBlocks.HYDRAULIC_PRESS_ITEM.get());
                        output.accept(ModBlocks.TABLET_MACHINE_ITEM.get());
                        output.accept(ModBlocks.MIXING_MACHINE_ITEM.get());
                        output.accept(ModBlocks.GROW_CABINET_ITEM.get());
                        output.accept(ModBlocks.ORDER_STATION_ITEM.get());
                        output.accept(ModBlocks.SEED_BREEDER_ITEM.get());
                        // consumption gear
                        output.accept(ModItems.ROLLING_PAPERS.get());
                        output.accept(ModItems.JOINT.get());
                        output.accept(ModItems.GLASS_PIPE.get());
                        output.accept(ModItems.SNORT_TUBE.get());
                        output.accept(ModItems.CALMEX.get());
                    })
                    .build());

    /**
     * Looks up prefix + "_" + size for eighth, ounce and brick, always in that order. For example,
     * prefix "shroom" yields shroom_eighth, shroom_ounce and shroom_brick. Each of these keys must
     * exist in ModItems.PACKS, or the tab cannot be built.
     */
    private static void packs(CreativeModeTab.Output output, String prefix) {
        for (String size : new String[]{"eighth", "ounce", "brick"}) output.accept(ModItems.PACKS.get(prefix + "_" + size).get());
    }

    /**
     * NeoForge calls this constructor once with the mod's event bus. Every registry class is
     * handed that bus here, before any registry event fires, so their deferred entries are in
     * place when the game fills the registries.
     */
    public StreetTrade(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModComponents.register(modEventBus);
        ModConsume.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModRecipes.register(modEventBus);
        ModMenus.register(modEventBus);
        LegacyFigures.register(modEventBus);
        ModStructures.register(modEventBus);
        ModFluids.register(modEventBus);
        // The tab register joins the bus with the others. Without this call, MAIN_TAB would never
        // resolve and the tab would not exist.
        CREATIVE_MODE_TABS.register(modEventBus);

        // capabilities
        modEventBus.addListener(DryingRackItemHandler::register);
        modEventBus.addListener(DryRoomItemHandler::register);
        modEventBus.addListener(GreenhouseCapabilities::register);
        modEventBus.addListener(PlantCapabilities::register);
        modEventBus.addListener(StationItemHandler::register);
        modEventBus.addListener(AutoCapabilities::register);
        modEventBus.addListener(StreetTradeNetwork::register);
        // custom registries
        modEventBus.addListener(Strain::registerRegistry);
        modEventBus.addListener(MixEffect::registerRegistry);
        modEventBus.addListener(MixIngredient::registerRegistry);
        // the plant lamp exposes its energy storage on every side
        modEventBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK,
                        ModBlockEntities.PLANT_LAMP.get(),
                        (be, face) -> be.energy()));
        // Setup work is queued with enqueueWork so it runs on the main thread after the parallel
        // setup phase. Three separate listeners queue RetailBridge, CocaDispense and CustomerChats
        // in turn.
        modEventBus.addListener((FMLCommonSetupEvent event) ->
                event.enqueueWork(RetailBridge::register));
        modEventBus.addListener((FMLCommonSetupEvent event) ->
                event.enqueueWork(CocaDispense::register));
        // StreetApp.registerApp runs immediately in the constructor, unlike the chat registration
        // after it, which is queued as setup work.
        StreetApp.registerApp();
        modEventBus.addListener((FMLCommonSetupEvent event) ->
                event.enqueueWork(CustomerChats::register));

        // The COMMON config is loaded once for the game. The SERVER config belongs to each world
        // and is sent to connecting clients by NeoForge.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        // dirty deposits at the bank feed the suspicion tracker
        MoneyAPI.addDirtyDepositListener(BankSuspicion::onDirtyDeposit);

        // Logged once all listeners and registers above are attached. At this point the registries
        // are not yet filled.
        LOGGER.info("{} loaded", MODID);
    }
}
