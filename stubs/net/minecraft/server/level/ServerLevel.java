// Stand-in for Minecraft's ServerLevel, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A level on the server: knows its server, its saved data and its players. */
public class ServerLevel extends Level implements ServerLevelAccessor {

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(server::registryAccess);
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, 0L);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Points of interest (village meeting points, job sites); none are recorded by worldgen here. */
    public PoiManager getPoiManager() {
        return poiManager;
    }

    public long getSeed() {
        return seed;
    }

    /**
     * One level tick: {@code LevelTickEvent.Pre}, game time +1, the scheduled block ticks now due,
     * each entity's tick, each block entity's ticker (from its block's getTicker), then
     * {@code LevelTickEvent.Post}.
     */
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        advanceTime();
        getBlockTicks().runDue(getGameTime(), (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        pruneRemovedEntities();
        for (BlockEntity blockEntity : getBlockEntities()) tickBlockEntity(blockEntity);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (blockEntity.isRemoved() || getBlockEntity(pos) != blockEntity || !(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, pos, state, blockEntity);
    }

    /** The server players in this level. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** Adds a player who joined this level. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> all = players();
        return all.isEmpty() ? null : all.get(getRandom().nextInt(all.size()));
    }

    /** The entity with that UUID in this level, or null. */
    @Nullable
    public Entity getEntity(@Nullable UUID id) {
        if (id == null) return null;
        for (Entity e : getAllEntities()) {
            if (id.equals(e.getUUID())) return e;
        }
        return null;
    }

    /** Sends particles to the players nearby; nothing is drawn here, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    /** Whether every position between the corners is loaded (inside the build height). */
    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        return !isOutsideBuildHeight(Math.min(from.getY(), to.getY())) && !isOutsideBuildHeight(Math.max(from.getY(), to.getY()));
    }

    /** Whether a point of interest (a bed, job site or bell) lies within 32 blocks of the position. */
    public boolean isVillage(BlockPos pos) {
        return poiManager.getCountInRange(type -> true, pos, 32, PoiManager.Occupancy.ANY) > 0;
    }

    public BlockPos getSharedSpawnPos() {
        return BlockPos.ZERO;
    }
}
