// The stand-in launcher's client side: posts NeoForge's client registration and setup events, joins the server's overworld and calls the JEI and Jade plugins; see README.md (stubs/).
package net.neoforged.fml.loading;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * The client's part of a boot. Registration events go out while the client starts (before common
 * setup), client setup after it. Once the server is up with its data pack, the client joins its
 * overworld (a client level and player, and the server player it plays as), and then JEI and Jade
 * call their plugins with registrations that record every call.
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

    /** Client setup. */
    static void setupClient(List<ModContainer> mods) {
        Launcher.postModBus(mods, new FMLClientSetupEvent());
    }

    /**
     * Joins the server's overworld: the client level and player become {@code Minecraft.level} and
     * {@code player}, and a server player of the same profile logs in (NeoForge's logged-in event,
     * once he stands in the level), with the client's player as its connection. Then JEI's and
     * Jade's plugin calls, and the recipes each JEI category got.
     */
    static void joinWorld(MinecraftServer server, ServerLevel overworld, ModScan scan) {
        Minecraft mc = Minecraft.getInstance();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        ServerPlayer served = new ServerPlayer(server, overworld, profile);
        JoinedLevel level = new JoinedLevel(overworld);
        mc.level = level;
        mc.player = new ClientPlayer(level, profile, served);
        served.connection = mc.player;
        server.getPlayerList().addPlayer(served);
        overworld.addNewPlayer(served);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(served));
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
        Map<String, Integer> recipes = new TreeMap<>();
        for (Call call : PLUGIN_CALLS) {
            counts.merge(call.name(), 1, Integer::sum);
            if (call.name().equals("IRecipeCategoryRegistration.addRecipeCategories")) {
                for (IRecipeCategory<?> category : (IRecipeCategory<?>[]) call.args().get(0)) {
                    recipes.putIfAbsent(category.getRecipeType().getUid().toString(), 0);
                }
            }
            if (call.name().equals("IRecipeRegistration.addRecipes")) {
                recipes.merge(((RecipeType<?>) call.args().get(0)).getUid().toString(),
                        ((List<?>) call.args().get(1)).size(), Integer::sum);
            }
        }
        System.out.println("Plugin registrations: " + counts);
        System.out.println("JEI recipes per category: " + recipes);
    }

    /** The calls the plugins made, in order. */
    static List<Call> pluginCalls() {
        return List.copyOf(PLUGIN_CALLS);
    }

    /**
     * The client's level once joined: the server's registries and recipes, and the block states of
     * the server's level (which the game sends the client in full), and the client's player; its
     * own block entities and other entities stay empty.
     */
    private static final class JoinedLevel extends ClientLevel {
        private final ServerLevel server;

        JoinedLevel(ServerLevel server) {
            super(server.dimension());
            this.server = server;
        }

        @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
        @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
        @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }
        @Override public List<? extends Player> players() {
            LocalPlayer player = Minecraft.getInstance().player;
            return player == null ? List.of() : List.of(player);
        }
        @Override public MinecraftServer getServer() { return null; }
    }

    /** The client's player: plays as the server player of its profile, whose game mode it shows. */
    private static final class ClientPlayer extends LocalPlayer {
        private final ServerPlayer served;

        ClientPlayer(ClientLevel level, GameProfile profile, ServerPlayer served) {
            super(level, profile);
            this.served = served;
        }

        @Override public boolean isSpectator() { return served.isSpectator(); }
        @Override public boolean isCreative() { return served.isCreative(); }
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
