// The stand-in launcher: does NeoForge's part of starting the mod (buses, mod classes, registry and setup events, configs, a server with one overworld), then runs the gametests; see README.md (stubs/).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.DataPackLoader;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Starts the mods as NeoForge would on one side: scans the mod files, constructs the {@code @Mod}
 * classes (one bus per mod), registers the {@code @EventBusSubscriber} classes, posts the registry
 * and setup events, loads the configs at their defaults and starts a server with one overworld and
 * the data pack. {@link #main} then runs every gametest ({@link GameTestServer}).
 * Run with {@code --client} to boot the client side too: it joins the overworld once the data pack
 * is loaded. One boot per JVM.
 */
public final class Launcher {
    /** Registries posted first, in this order: later suppliers read these. */
    private static final List<ResourceKey<? extends Registry<?>>> FIRST = List.of(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT,
            NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.BLOCK, Registries.MOB_EFFECT,
            Registries.ENTITY_TYPE, Registries.ITEM);

    private static Boot booted;

    /** What a boot made; {@code payloads} keeps the payload types the mods registered. */
    public record Boot(Dist dist, ModScan scan, List<ModContainer> mods, RegisterPayloadHandlersEvent payloads,
            MinecraftServer server, ServerLevel overworld) {
    }

    private Launcher() {
    }

    public static void main(String[] args) {
        boolean client = Arrays.asList(args).contains("--client");
        Boot boot = start(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        GameTestServer.Result result = GameTestServer.runAll(boot.overworld(), boot.scan());
        for (String failure : result.failures()) System.out.println("FAIL " + failure);
        stop();
        System.out.println(result.passed() + " passed, " + result.failures().size() + " failed");
    }

    /** Boots the mods and the server on the given side (once per JVM). */
    public static synchronized Boot start(Dist dist) {
        if (booted != null) {
            if (booted.dist() != dist) throw new IllegalStateException("Already booted as " + booted.dist());
            return booted;
        }
        Bootstrap.bootStrap();
        ModScan scan = new ModScan(Launcher.class.getClassLoader());
        List<ModContainer> mods = constructMods(scan, dist);
        registerSubscribers(scan, dist, mods);
        loadConfigs(mods, dist == Dist.CLIENT ? Set.of(ModConfig.Type.COMMON, ModConfig.Type.CLIENT, ModConfig.Type.STARTUP)
                : Set.of(ModConfig.Type.COMMON, ModConfig.Type.STARTUP));

        for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
            Registry<?> registry = BuiltInRegistries.byKey(cast(key));
            if (registry == null) {
                registry = new MappedRegistry<>(cast(key));
                BuiltInRegistries.addRegistry(registry);
            }
            postModBus(mods, new RegisterEvent(key, registry));
        }
        postModBus(mods, new DataPackRegistryEvent.NewRegistry());
        RegisterPayloadHandlersEvent payloads = postModBus(mods, new RegisterPayloadHandlersEvent());
        postModBus(mods, new RegisterCapabilitiesEvent());
        if (dist == Dist.CLIENT) ClientStart.registerClient(mods);
        postModBus(mods, new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) ClientStart.setupClient(mods);

        // the data-pack registries (those NewRegistry declared, and damage types) come with the data pack
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(List.of());
        MinecraftServer server = new MinecraftServer(access, new RecipeManager(access));
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(overworld);
        ServerLifecycleHooks.setCurrentServer(server);
        loadConfigs(mods, Set.of(ModConfig.Type.SERVER));
        DataPackLoader.load(server, resourcesRoot(scan));
        if (dist == Dist.CLIENT) ClientStart.joinWorld(server, overworld, scan);

        booted = new Boot(dist, scan, mods, payloads, server, overworld);
        printSummary(booted);
        return booted;
    }

    /** Stops the booted server as NeoForge does: each level unloads, then {@code ServerStoppedEvent}. */
    public static synchronized void stop() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** The booted mods and server, or null before {@link #start}. */
    public static synchronized Boot booted() {
        return booted;
    }

    /** Constructs the mod classes: the mods the toml mods load after first, then others, then the toml mods. */
    private static List<ModContainer> constructMods(ModScan scan, Dist dist) {
        List<Class<?>> classes = new ArrayList<>(scan.annotated(Mod.class));
        List<String> tomlIds = scan.tomlModIds();
        Set<String> first = scan.loadAfter();
        Comparator<Class<?>> order = Comparator
                .comparingInt((Class<?> c) -> first.contains(id(c)) ? 0 : tomlIds.contains(id(c)) ? 2 : 1)
                .thenComparingInt(c -> tomlIds.indexOf(id(c)))
                .thenComparing(Launcher::id)
                .thenComparingInt(c -> c.getAnnotation(Mod.class).dist().length == Dist.values().length ? 0 : 1);
        classes.sort(order);
        Map<String, ModContainer> containers = new LinkedHashMap<>();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            ModContainer container = containers.computeIfAbsent(mod.value(), id -> {
                ModContainer made = new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build());
                ModList.get().add(made);
                return made;
            });
            if (Arrays.asList(mod.dist()).contains(dist)) construct(type, container, dist);
        }
        for (String id : tomlIds) {
            if (!containers.containsKey(id)) throw new IllegalStateException("No @Mod class for mod " + id);
        }
        return List.copyOf(containers.values());
    }

    private static String id(Class<?> modClass) {
        return modClass.getAnnotation(Mod.class).value();
    }

    /** Calls the mod class's one constructor whose parameters are among IEventBus, ModContainer and Dist. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        List<Class<?>> known = List.of(IEventBus.class, ModContainer.class, Dist.class);
        List<Constructor<?>> ctors = Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> known.containsAll(Arrays.asList(c.getParameterTypes()))).toList();
        if (ctors.size() != 1) throw new IllegalStateException(type.getName() + " needs one mod constructor, has " + ctors.size());
        Constructor<?> ctor = ctors.get(0);
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = ctor.getParameterTypes()[i];
            args[i] = p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : dist;
        }
        try {
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds each static {@code @SubscribeEvent} method of the subscriber classes for this side to
     * its mod's bus (mod-bus events) or to the game bus (all others).
     */
    private static void registerSubscribers(ModScan scan, Dist dist, List<ModContainer> mods) {
        for (Class<?> type : scan.annotated(EventBusSubscriber.class)) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            String modId = sub.modid().isEmpty() ? scan.tomlModIds().get(0) : sub.modid();
            IEventBus modBus = mods.stream().filter(m -> m.getModId().equals(modId)).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Unknown mod " + modId + " on " + type.getName()))
                    .getEventBus();
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null) continue;
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    throw new IllegalStateException("Not a static event listener: " + method);
                }
                Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
                IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
                addListener(bus, subscribe, eventType, invoker(method));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent subscribe, Class<? extends Event> type,
            Consumer<Event> consumer) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<T>) type, (Consumer<T>) consumer);
    }

    private static Consumer<Event> invoker(Method method) {
        method.setAccessible(true);
        return event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Posts a mod-bus event on every mod's bus, in load order, then runs any work queued on it. */
    static <E extends Event & IModBusEvent> E postModBus(List<ModContainer> mods, E event) {
        for (ModContainer mod : mods) mod.getEventBus().post(event);
        if (event instanceof ParallelDispatchEvent setup) setup.runQueuedWork();
        return event;
    }

    /** The built-in registries, the ones first that others' suppliers read, plus any new key on a bus. */
    private static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>(FIRST);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) keys.add(registry.key());
        keys.addAll(DeferredRegister.registryKeysOnBus());
        return List.copyOf(keys);
    }

    private static void loadConfigs(List<ModContainer> mods, Set<ModConfig.Type> types) {
        for (ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (types.contains(config.getType())) config.getSpec().load();
            }
        }
    }

    /** src/main/resources under the working directory, else the class-path root (folder or jar) of the mods' toml. */
    private static Path resourcesRoot(ModScan scan) {
        Path source = Path.of("src", "main", "resources");
        if (Files.isDirectory(source.resolve("data"))) return source.toAbsolutePath();
        Path root = scan.roots().get(0);
        if (Files.isDirectory(root)) return root;
        try {
            return FileSystems.newFileSystem(root, (ClassLoader) null).getPath("/");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open " + root, e);
        }
    }

    private static void printSummary(Boot boot) {
        System.out.println("Booted " + (boot.dist() == Dist.CLIENT ? "client" : "dedicated server") + " with mods "
                + String.join(", ", ModList.get().getModIds()));
        System.out.println("Registered items: " + byNamespace(BuiltInRegistries.ITEM) + "; blocks: "
                + byNamespace(BuiltInRegistries.BLOCK) + "; recipes: " + boot.server().getRecipeManager().getRecipes().size());
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            System.out.println("Creative tab " + tab.getKey().location() + ": " + tab.getValue().getDisplayItems().size()
                    + " items");
        }
    }

    /** "total (namespace count, ...)" of a registry's ids. */
    private static String byNamespace(Registry<?> registry) {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        for (net.minecraft.resources.ResourceLocation id : registry.keySet()) counts.merge(id.getNamespace(), 1, Integer::sum);
        return registry.size() + " " + counts;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<Registry<T>> cast(ResourceKey<? extends Registry<?>> key) {
        return (ResourceKey<Registry<T>>) key;
    }
}
