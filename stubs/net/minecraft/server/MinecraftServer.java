// Stand-in for Minecraft's MinecraftServer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels, registries, recipes, loot tables, structure templates, players and
 * advancements, a tick counter and a queue of tasks for the next tick. A launcher builds it and
 * adds its levels.
 */
public class MinecraftServer implements Executor {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private RegistryAccess registryAccess;
    private RecipeManager recipeManager;
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    /** Adds a level (the first one added under OVERWORLD is the overworld). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(Level.OVERWORLD);
        if (level == null) throw new IllegalStateException("The server has no overworld yet");
        return level;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Replaces the registries (the data loader installs the data-pack registries here). */
    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public void setRecipeManager(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Counts one server tick and runs the tasks queued before it. */
    public void tickCounter() {
        tickCount++;
        runPendingTasks();
    }

    /**
     * One server tick: {@code ServerTickEvent.Pre}, the tick counter, each level's tick,
     * {@code ServerTickEvent.Post}, then the tasks queued so far.
     */
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        for (ServerLevel level : levelsInOrder()) level.tick(haveTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
        runPendingTasks();
    }

    /** Queues a task for the server thread; it runs at the next runPendingTasks. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs every queued task, including ones queued while running. */
    public void runPendingTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    public boolean isSameThread() {
        return true;
    }

    public boolean isDedicatedServer() {
        return false;
    }

    public List<ServerLevel> levelsInOrder() {
        return new ArrayList<>(levels.values());
    }
}
