// The stand-in launcher's client side: posts NeoForge's client registration and setup events and calls the JEI and Jade plugins; see README.md (stubs/).
package net.neoforged.fml.loading;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * The client's part of a boot. Registration events go out while the client starts (before common
 * setup), client setup after it; then JEI and Jade call their plugins with registrations that
 * record every call. No client level is joined, so plugins that read one find none.
 */
final class ClientStart {
    /** Every call the plugins made on a registration, with its arguments (what they registered). */
    private static final List<Call> PLUGIN_CALLS = new ArrayList<>();

    /** One recorded call: "Interface.method" and its arguments. */
    record Call(String name, List<Object> args) {
    }

    private ClientStart() {
    }

    /** Posts the client registration events and hands their results to what reads them. */
    static void registerClient(List<ModContainer> mods) {
        Minecraft mc = Minecraft.getInstance();
        int keys = mc.options.keyMappings.length;
        Launcher.postModBus(mods, new RegisterKeyMappingsEvent(mc.options));
        Launcher.postModBus(mods, new RegisterColorHandlersEvent.Item(new ItemColors()));
        Launcher.postModBus(mods, new RegisterClientExtensionsEvent());
        ModelEvent.RegisterAdditional models = Launcher.postModBus(mods, new ModelEvent.RegisterAdditional());
        RegisterGuiLayersEvent layers = Launcher.postModBus(mods, new RegisterGuiLayersEvent());
        RegisterMenuScreensEvent screens = Launcher.postModBus(mods, new RegisterMenuScreensEvent());
        RegisterClientReloadListenersEvent reload = Launcher.postModBus(mods, new RegisterClientReloadListenersEvent());
        for (ResourceManagerReloadListener listener : reload.getListeners()) {
            listener.onResourceManagerReload(mc.getResourceManager());
        }
        EntityRenderersEvent.RegisterRenderers renderers = Launcher.postModBus(mods, new EntityRenderersEvent.RegisterRenderers());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getItemRenderer(), mc.font);
        Map<EntityType<?>, EntityRenderer<?>> made = new LinkedHashMap<>();
        renderers.getEntityRenderers().forEach((type, provider) -> made.put(type, provider.create(context)));
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        Launcher.postModBus(mods, new EntityRenderersEvent.AddLayers(made, skins, context));
        System.out.println("Client registrations: " + made.size() + " entity renderers, "
                + renderers.getBlockEntityRenderers().size() + " block entity renderers, " + screens.getScreens().size()
                + " menu screens, " + (mc.options.keyMappings.length - keys) + " key mappings, " + layers.getLayers().size()
                + " gui layers, " + models.getModels().size() + " extra models, " + reload.getListeners().size()
                + " reload listeners");
    }

    /** Client setup, then JEI's and Jade's plugin calls. */
    static void setupClient(List<ModContainer> mods, ModScan scan) {
        Launcher.postModBus(mods, new FMLClientSetupEvent());
        for (Class<?> type : scan.annotated(JeiPlugin.class)) {
            IModPlugin plugin = (IModPlugin) instantiate(type);
            plugin.registerCategories(recorder(IRecipeCategoryRegistration.class));
            plugin.registerVanillaCategoryExtensions(recorder(IVanillaCategoryExtensionRegistration.class));
            plugin.registerRecipes(recorder(IRecipeRegistration.class));
            plugin.registerRecipeCatalysts(recorder(IRecipeCatalystRegistration.class));
            plugin.onRuntimeAvailable(recorder(IJeiRuntime.class));
            ModList.get().add("jei");
        }
        for (Class<?> type : scan.annotated(WailaPlugin.class)) {
            IWailaPlugin plugin = (IWailaPlugin) instantiate(type);
            plugin.register(recorder(IWailaCommonRegistration.class));
            plugin.registerClient(recorder(IWailaClientRegistration.class));
            ModList.get().add("jade");
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (Call call : PLUGIN_CALLS) counts.merge(call.name(), 1, Integer::sum);
        System.out.println("Plugin registrations: " + counts);
    }

    /** The calls the plugins made, in order. */
    static List<Call> pluginCalls() {
        return List.copyOf(PLUGIN_CALLS);
    }

    private static Object instantiate(Class<?> type) {
        try {
            var ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make plugin " + type.getName(), e);
        }
    }

    /**
     * A registration (or helper) that records each call; a method that returns an interface gives
     * another recorder, other methods give the type's empty value.
     */
    private static <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "Recorded " + type.getSimpleName();
                default: break;
            }
            PLUGIN_CALLS.add(new Call(type.getSimpleName() + "." + method.getName(),
                    args == null ? List.of() : java.util.Arrays.asList(args)));
            Class<?> result = method.getReturnType();
            if (result.isInterface()) return recorder(result);
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            if (result == long.class) return 0L;
            if (result == float.class) return 0.0F;
            if (result == double.class) return 0.0;
            return null;
        }));
    }
}
