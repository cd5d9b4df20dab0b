/*
 * Wires the client side of the mod. The constructor offers NeoForge's generic config screen, and a
 * nested subscriber reacts to client events. Those events register grade item properties, item
 * tints, block entity and entity renderers, extra models, fluid client extensions, render and GUI
 * layers, a reload listener, the machine screen and a key mapping. Each handler only forwards to
 * the renderer or client classes that do the drawing. Because the class is client-only, none of
 * these client classes load on a dedicated server.
 */
package com.obnerel.streettrade;

import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandStampItem;
import com.obnerel.streettrade.client.DryRoomRenderer;
import com.obnerel.streettrade.client.DryingRackRenderer;
import com.obnerel.streettrade.client.GreenhouseRenderer;
import com.obnerel.streettrade.client.MachineKey;
import com.obnerel.streettrade.client.MachineScreen;
import com.obnerel.streettrade.client.PlantRenderer;
import com.obnerel.streettrade.client.ScaleRenderer;
import com.obnerel.streettrade.client.StrainColours;
import com.obnerel.streettrade.client.consume.ConsumeClient;
import com.obnerel.streettrade.client.consume.LookLayer;
import com.obnerel.streettrade.legacy.LegacyFigures;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.quality.GradedItem;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModFluids;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModMenus;

import java.util.List;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

// dist = CLIENT keeps this client-only entry point off dedicated servers
@Mod(value = StreetTrade.MODID, dist = Dist.CLIENT)
public class StreetTradeClient {
    /**
     * Receives the mod container so the config screen factory can be attached. ConfigurationScreen
     * builds its pages from the configs that the common entry point registers.
     */
    public StreetTradeClient(ModContainer container) {
        // NeoForge's generic config screen
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    // one item property shared by every graded item
    public static final ResourceLocation GRADE_PROPERTY =
            ResourceLocation.fromNamespaceAndPath(StreetTrade.MODID, "grade");

    @EventBusSubscriber(modid = StreetTrade.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModBusEvents {
        @SubscribeEvent
        static void onClientSetup(FMLClientSetupEvent event) {
            StreetTrade.LOGGER.info("{} client setup", StreetTrade.MODID);
            // grade-driven model overrides for every graded item
            event.enqueueWork(() -> {
                // Walks every entry of ModItems.ITEMS inside the queued task, so property
                // registration happens on the main thread. Only items whose class is a GradedItem
                // receive the property.
                for (var entry : ModItems.ITEMS.getEntries()) {
                    if (entry.get() instanceof GradedItem gradedItem) {
                        // The property's value is Grade.of(stack), so item model overrides keyed
                        // on GRADE_PROPERTY can pick a different model for each stack's grade.
                        ItemProperties.register(gradedItem, GRADE_PROPERTY, (stack, level, entity, seed) -> Grade.of(stack));
                    }
                }
            });
        }

        /**
         * For the stamp, 0xFF000000 forces full alpha onto the brand's RGB, so an RGB of 0x3366CC
         * becomes 0xFF3366CC. Every other layer returns -1, which leaves it untinted.
         */
        @SubscribeEvent
        static void onRegisterItemColours(RegisterColorHandlersEvent.Item event) {
            // layer 1 is the stamp's mark, tinted in its brand colour
            event.register((stack, layer) -> layer == 1 ? 0xFF000000 | Brand.rgb(BrandStampItem.colour(stack)) : -1,
                    ModItems.BRAND_STAMP.get());
            // Seed and bud tints both come from StrainColours.forItem, each given its own base RGB
            // value: 0x988260 for the seed and 0xB0D28A for the bud.
            event.register(StrainColours.forItem(0x988260), ModItems.WEED_SEED.get());
            event.register(StrainColours.forItem(0xB0D28A), ModItems.WEED_BUD.get());
        }

        @SubscribeEvent
        static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // Each block entity renderer is created per type from the renderer's context
            // constructor.
            event.registerBlockEntityRenderer(ModBlockEntities.DRYING_RACK.get(), DryingRackRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.SCALE.get(), ScaleRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.DRY_ROOM.get(), DryRoomRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.GREENHOUSE.get(), GreenhouseRenderer::new);
            event.registerBlockEntityRenderer(ModBlockEntities.PLANT.get(), PlantRenderer::new);
            // legacy figures are never drawn
            var legacy = List.of(LegacyFigures.CUSTOMER, LegacyFigures.POLICE,
                    LegacyFigures.SUPPLIER, LegacyFigures.LAUNDERER, LegacyFigures.DEALER);
            // Every entity type needs a registered renderer. NoopRenderer meets that need while
            // drawing nothing.
            for (var type : legacy) event.registerEntityRenderer(type.get(), NoopRenderer::new);
        }

        @SubscribeEvent
        static void onRegisterModels(ModelEvent.RegisterAdditional event) {
            // These extra models are baked only if registered here. Each renderer's MODELS list
            // must name every standalone model that renderer asks for.
            for (var location : DryingRackRenderer.MODELS) event.register(location);
            for (var location : DryRoomRenderer.MODELS) event.register(location);
            for (var location : GreenhouseRenderer.MODELS) event.register(location);
            for (var location : PlantRenderer.MODELS) event.register(location);
        }

        @SubscribeEvent
        static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
            // Fluid client extensions, such as textures and tints, are supplied by ModFluids
            // itself.
            ModFluids.registerClient(event);
        }

        @SubscribeEvent
        static void onAddLayers(EntityRenderersEvent.AddLayers event) {
            // Consumption render layers are added to entity renderers once those renderers exist.
            ConsumeClient.addLayers(event);
        }

        @SubscribeEvent
        static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
            // LookLayer.clear() runs on every resource reload, so nothing LookLayer holds outlives
            // the old resources.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> LookLayer.clear());
        }

        @SubscribeEvent
        static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
            // GUI overlay layers for consumption effects are registered by ConsumeClient.
            ConsumeClient.registerGuiLayers(event);
        }

        /**
         * The factory lambda builds a new MachineScreen each time a MACHINE menu opens on the
         * client.
         */
        @SubscribeEvent
        static void onRegisterScreens(RegisterMenuScreensEvent event) {
            // one screen serves the machine menu
            event.register(ModMenus.MACHINE.get(), (menu, inventory, title) -> new MachineScreen(menu, inventory, title));
        }

        @SubscribeEvent
        static void onRegisterKeys(RegisterKeyMappingsEvent event) {
            // MachineKey.OPEN must be registered here for it to appear in the controls list and
            // receive key bindings.
            event.register(MachineKey.OPEN);
        }
    }
}
