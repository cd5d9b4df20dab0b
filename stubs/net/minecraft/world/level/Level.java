// Stand-in for Minecraft's Level, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * A level: block states and block entities kept in maps by position (air where nothing is set),
 * the entities added to it, a game-time counter and the scheduled block ticks. Build height is
 * -64..319. Setting a block updates its neighbours; light and chunks are not simulated (the
 * sections that hold any block count as loaded).
 */
public abstract class Level implements LevelAccessor, AutoCloseable {

    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MIN_BUILD_HEIGHT = -64;
    public static final int HEIGHT = 384;

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Highest y ever set to a non-air block in each column (x, z), for heights and sky scans. */
    private final Map<Long, Integer> columnTop = new HashMap<>();
    /** How many non-air blocks each section holds, by its packed section position. */
    private final Map<Long, Integer> sectionBlocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Holder<Biome> biome = Holder.direct(new Biome(0.8f, true));
    private long gameTime;
    @Nullable
    private DamageSources damageSources;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    /** The damage sources of this level's damage types. */
    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    // ---- time ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Moves game time and day time on by one tick. */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    public boolean isDay() {
        long t = Math.floorMod(dayTime, 24000L);
        return t < 12300L || t > 23850L;
    }

    public boolean isNight() {
        return !isDay();
    }

    // ---- height ----

    @Override
    public int getMinBuildHeight() {
        return MIN_BUILD_HEIGHT;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    /** The y above the highest block of the column that the heightmap type counts. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTop.get(column(x, z));
        if (top == null) return getMinBuildHeight();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = top; y >= getMinBuildHeight(); y--) {
            BlockState state = blocks.get(p.set(x, y, z));
            if (state != null && type.isOpaque().test(state)) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Whether nothing above pos stops sky light: a scan of the column up to its highest block. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        Integer top = columnTop.get(column(pos.getX(), pos.getZ()));
        if (top == null) return true;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= top; y++) {
            BlockState state = blocks.get(p.set(pos.getX(), y, pos.getZ()));
            if (state != null && !state.propagatesSkylightDown(this, p)) return false;
        }
        return true;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Stores the state, then (on the server) the old state's onRemove and the new state's onPlace,
     * then makes the block entity (or gives the kept one the new state). When the block stays put:
     * flag 1 sends neighborChanged to the six neighbours and comparator updates, and unless flag 16
     * the six neighbours' updateShape runs (a neighbour turned to air is destroyed with drops
     * unless flag 32). Flag 64 marks a piston move. False when nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (state.isAir()) {
            if (blocks.remove(at) != null) sectionBlocks.computeIfPresent(section(at), (k, n) -> n > 1 ? n - 1 : null);
        } else {
            if (blocks.put(at, state) == null) sectionBlocks.merge(section(at), 1, Integer::sum);
            columnTop.merge(column(at.getX(), at.getZ()), at.getY(), Math::max);
        }
        onBlockStateChange(at, old, state);
        if (!isClientSide) {
            old.onRemove(this, at, state, moved);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(at);
        }
        if (!getBlockState(at).is(state.getBlock())) return false;
        if (!isClientSide) {
            state.onPlace(this, at, old, moved);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(at);
            if (be == null || !be.getType().isValid(state)) {
                BlockEntity made = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.setBlockState(state);
            }
        }
        if (getBlockState(at) != state) return true;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(at, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(at, old.getBlock());
            if (!isClientSide && state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(at, state.getBlock());
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            state.updateNeighbourShapes(this, at, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    /** Hears that the state at pos was stored in place of the old one (the server records points of interest). */
    protected void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** The 16x16x16 section that holds pos, packed as a position of sections. */
    private static long section(BlockPos pos) {
        return BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /**
     * The sections that hold any block (a copy), packed as positions of sections (x, y and z of a
     * section are its blocks' coordinates divided by 16): the loaded part of the level.
     */
    public List<Long> getLoadedSections() {
        return new ArrayList<>(sectionBlocks.keySet());
    }

    /** Tells the six neighbours that the block at pos changed (neighborChanged). */
    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Breaks a block (dropping its loot on the server when asked) and leaves its fluid or air. */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** The order neighbours hear of a change in. */
    private static final Direction[] NEIGHBOUR_ORDER = {
        Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH
    };

    /** Calls neighborChanged on the six neighbours of a position. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction d : NEIGHBOUR_ORDER) neighborChanged(pos.relative(d), changed, pos);
    }

    /** Calls neighborChanged on the neighbours of a position except the one on the given side. */
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block changed, Direction skip) {
        for (Direction d : NEIGHBOUR_ORDER) {
            if (d != skip) neighborChanged(pos.relative(d), changed, pos);
        }
    }

    /** Tells the block at pos that its neighbour at from changed. */
    public void neighborChanged(BlockPos pos, Block changed, BlockPos from) {
        if (isClientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, changed, from, false);
    }

    /**
     * Tells blocks beside pos that its comparator output may have changed. Only comparators act on
     * this and there are none here, so blocks beside hear nothing.
     */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /** Sends a block change to clients; there are none here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Every position that holds a non-air block (a copy). */
    public List<BlockPos> getSetPositions() {
        return new ArrayList<>(blocks.keySet());
    }

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    /** Adds a block entity at its position, replacing any earlier one there. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos at = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.get(at);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntities.put(at, blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Every block entity in the level (a copy). */
    public List<BlockEntity> getBlockEntities() {
        List<BlockEntity> out = new ArrayList<>();
        for (BlockEntity be : blockEntities.values()) {
            if (!be.isRemoved()) out.add(be);
        }
        return out;
    }

    /** Marks a block entity's chunk as needing a save; nothing is saved here. */
    public void blockEntityChanged(BlockPos pos) {
    }

    @Override
    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    // ---- capabilities (NeoForge) ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state != null ? state : getBlockState(pos),
                blockEntity != null ? blockEntity : getBlockEntity(pos), context);
    }

    /** Drops cached capabilities at a position; nothing is cached here. */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- redstone ----

    /**
     * The power the block at pos sends on in the given direction: its own weak signal, or for a
     * conducting block the strong power it carries from its neighbours.
     */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    /** The strongest strong power sent into pos by its six neighbours. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    /** Whether any of the six neighbours powers this position. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Every entity added to the level and not removed (a copy). */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) out.add(e);
        }
        return out;
    }

    /** Forgets entities that have been removed. */
    public void pruneRemovedEntities() {
        entities.removeIf(Entity::isRemoved);
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) return e;
        }
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public abstract List<? extends Player> players();

    /** The recipes of the server (or of the client's copy). */
    public abstract net.minecraft.world.item.crafting.RecipeManager getRecipeManager();

    /** The player in this level with that UUID, or null. */
    @Nullable
    public Player getPlayerByUUID(@Nullable java.util.UUID id) {
        if (id == null) return null;
        for (Player p : players()) {
            if (id.equals(p.getUUID())) return p;
        }
        return null;
    }

    /** The nearest player within distance (any distance when negative) that passes the filter. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (p.isRemoved() || (filter != null && !filter.test(p))) continue;
            double sq = p.distanceToSqr(x, y, z);
            if ((distance < 0 || sq < distance * distance) && (bestSq < 0 || sq < bestSq)) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    /** The nearest player within distance; creative and spectator players count only when asked. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        return getNearestPlayer(x, y, z, distance, creativePlayers ? null
                : (Predicate<Entity>) e -> !(e instanceof Player p) || !(p.isCreative() || p.isSpectator()));
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    /** Whether the player may change blocks here (inside the world border). */
    public boolean mayInteract(Player player, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    // ---- effects (nothing is drawn or played) ----

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** A client-side particle; nothing is drawn here. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        getBlockState(pos).triggerEvent(this, pos, id, param);
    }

    // ---- explosions ----

    /**
     * Makes and runs an explosion; blocks are broken unless the interaction is NONE (TNT drops
     * everything, BLOCK and MOB drops decay with the radius).
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            case TNT -> Explosion.BlockInteraction.DESTROY;
            default -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, blocks);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, interaction);
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
