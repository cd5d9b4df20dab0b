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
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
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

/** A level on the server: knows its server, its saved data, its players and its points of interest, and gives random ticks. */
public class ServerLevel extends Level implements ServerLevelAccessor {

    /** Random ticks per loaded section each tick (the game's default randomTickSpeed). */
    private static final int RANDOM_TICK_SPEED = 3;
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

    /** Points of interest (village meeting points), recorded as their blocks are set and removed. */
    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** Records the point of interest the new state makes at pos, or forgets the one the old state made. */
    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        PoiTypes.forState(newState).ifPresentOrElse(type -> poiManager.add(pos, type), () -> poiManager.remove(pos));
    }

    public long getSeed() {
        return seed;
    }

    /**
     * One level tick: {@code LevelTickEvent.Pre}, game time +1, the scheduled block ticks now due,
     * the random ticks, each entity's tick, each block entity's ticker (from its block's getTicker),
     * then {@code LevelTickEvent.Post}.
     */
    public void tick(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, this));
        advanceTime();
        getBlockTicks().runDue(getGameTime(), (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, random);
        });
        tickRandomly();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        pruneRemovedEntities();
        for (BlockEntity blockEntity : getBlockEntities()) tickBlockEntity(blockEntity);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, this));
    }

    /**
     * The random ticks: {@link #RANDOM_TICK_SPEED} random positions of each loaded section, each
     * given its block's randomTick when that block is randomly ticking.
     */
    private void tickRandomly() {
        for (long section : getLoadedSections()) {
            for (int i = 0; i < RANDOM_TICK_SPEED; i++) {
                BlockPos pos = new BlockPos(BlockPos.getX(section) * 16 + random.nextInt(16),
                        BlockPos.getY(section) * 16 + random.nextInt(16), BlockPos.getZ(section) * 16 + random.nextInt(16));
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
            }
        }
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
