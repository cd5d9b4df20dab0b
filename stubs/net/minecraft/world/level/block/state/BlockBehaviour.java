// Stand-in for Minecraft's BlockBehaviour, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The overridable behaviour of a block. Every method here has a neutral default; blocks override
 * what they need. Block states call into these with themselves as the first argument.
 */
public abstract class BlockBehaviour {

    /** The order neighbours re-check their shape in after a block changes. */
    protected static final Direction[] SHAPE_UPDATE_ORDER = {
        Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP
    };

    protected final Properties properties;
    protected final boolean hasCollision;
    @Nullable
    private ResourceKey<LootTable> drops;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    /** The properties this block was made with. */
    public Properties properties() {
        return properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    /**
     * A codec for a block made from properties alone. Block properties are not serialised here, so
     * decoding builds a fresh block from default properties.
     */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    public abstract net.minecraft.world.item.Item asItem();

    protected abstract Block asBlock();

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // The game decides this from the shape: sky light passes when the shape is not a full
        // block and there is no fluid. This stub looks only at the canOcclude and air settings, so
        // a see-through full cube and an occluding partial block answer differently here.
        return !properties.canOcclude || properties.isAir;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Always full brightness in this stub. The game returns a darker 0.2 for blocks whose
        // collision shape is a full block.
        return 1.0f;
    }

    /** Share of the block broken per tick: 1 / hardness / 30, none for unbreakable blocks. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The player argument is ignored here. The game scales the progress by the player's mining
        // speed and divides by 30 only with the right tool for drops, and by 100 otherwise. Here a
        // hardness of 2 always gives 1 / 2 / 30, about 0.0167 per tick.
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0f;
        if (hardness == 0) return 1.0f;
        return 1.0f / hardness / 30.0f;
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Removes the block entity when the block itself changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.isRandomlyTicking;
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    @Nullable
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && !context.getItemInHand().is(asItem());
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    /** The items the block drops: its loot table rolled with the given parameters. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ResourceKey<LootTable> key = getLootTable();
        if (key == null) return Collections.emptyList();
        LootParams built = params.withParameter(LootContextParams.BLOCK_STATE, state).create(LootContextParamSets.BLOCK);
        ServerLevel level = built.getLevel();
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        return table.getRandomItems(built);
    }

    /** The loot table id "blocks/<id>" of this block, or null for noLootTable(). */
    @Nullable
    public ResourceKey<LootTable> getLootTable() {
        // Here noLootTable() gives null, where the game returns its built-in empty loot table key;
        // getDrops above treats null as no drops.
        if (properties.noLootTable) return null;
        if (properties.dropsLike != null) return properties.dropsLike.getLootTable();
        if (drops == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(asBlock());
            drops = ResourceKey.create(Registries.LOOT_TABLE, id.withPrefix("blocks/"));
        }
        return drops;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor.apply(asBlock().defaultBlockState());
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public float getFriction() {
        return properties.friction;
    }

    public float getSpeedFactor() {
        return properties.speedFactor;
    }

    public float getJumpFactor() {
        return properties.jumpFactor;
    }

    /** A test on a state at a position (Properties.isRedstoneConductor and friends). */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A test on a state at a position with one more argument (Properties.isValidSpawn). */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    /** The settings a block is made with; each setter returns this. */
    public static class Properties {

        Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6f;
        float speedFactor = 1.0f;
        float jumpFactor = 1.0f;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        boolean replaceable;
        boolean dynamicShape;
        boolean noLootTable;
        @Nullable
        BlockBehaviour dropsLike;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * The game's default tests whether the collision shape is a full block. This stub uses
         * isSolid and not being a signal source instead.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> s.isSolid() && !s.isSignalSource();
        /**
         * The game's defaults for suffocation and view blocking ask for blocksMotion and a full
         * collision shape. These use canOcclude in place of the shape test.
         */
        StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.canOcclude();
        StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.canOcclude();
        /**
         * The game also needs a sturdy upward face and light emission below 14. Here any solid
         * state passes.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> s.isSolid();

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** A copy of another block's settings. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties src = block.properties;
            Properties p = new Properties();
            p.mapColor = src.mapColor;
            p.hasCollision = src.hasCollision;
            p.soundType = src.soundType;
            p.lightEmission = src.lightEmission;
            p.explosionResistance = src.explosionResistance;
            p.destroyTime = src.destroyTime;
            p.requiresCorrectToolForDrops = src.requiresCorrectToolForDrops;
            p.isRandomlyTicking = src.isRandomlyTicking;
            p.friction = src.friction;
            p.speedFactor = src.speedFactor;
            p.jumpFactor = src.jumpFactor;
            p.canOcclude = src.canOcclude;
            p.isAir = src.isAir;
            p.ignitedByLava = src.ignitedByLava;
            p.liquid = src.liquid;
            p.forceSolidOff = src.forceSolidOff;
            p.forceSolidOn = src.forceSolidOn;
            p.replaceable = src.replaceable;
            p.dynamicShape = src.dynamicShape;
            p.pushReaction = src.pushReaction;
            p.isRedstoneConductor = src.isRedstoneConductor;
            p.isSuffocating = src.isSuffocating;
            p.isViewBlocking = src.isViewBlocking;
            p.isValidSpawn = src.isValidSpawn;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            // This stub makes the same full copy. The game's legacy copy leaves the jump factor
            // and the state predicates at their defaults.
            return ofFullCopy(block);
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = s -> color;
            return this;
        }

        public Properties mapColor(Function<BlockState, MapColor> color) {
            this.mapColor = color;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties speedFactor(float factor) {
            this.speedFactor = factor;
            return this;
        }

        public Properties jumpFactor(float factor) {
            this.jumpFactor = factor;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            this.lightEmission = emission;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties instabreak() {
            return strength(0.0f);
        }

        public Properties destroyTime(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties explosionResistance(float resistance) {
            this.explosionResistance = Math.max(0.0f, resistance);
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties dropsLike(Block block) {
            this.dropsLike = block;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties forceSolidOff() {
            this.forceSolidOff = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isViewBlocking(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        /**
         * Nothing is stored in this stub. In the game this turns off the particles shown when the
         * block is hit or broken.
         */
        public Properties noTerrainParticles() {
            return this;
        }

        /**
         * The predicate is dropped in this stub. The game keeps it, and the client draws matching
         * states at full brightness.
         */
        public Properties emissiveRendering(StatePredicate predicate) {
            return this;
        }

        /**
         * The predicate is dropped in this stub. The game keeps it to mark states for
         * post-processing after world generation.
         */
        public Properties hasPostProcess(StatePredicate predicate) {
            return this;
        }
    }

    /**
     * The shared part of block states: the owner block and a fixed map of property values. Setting
     * a value returns the shared state for the new combination.
     */
    public static abstract class BlockStateBase {

        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        private final StateDefinition<Block, BlockState> definition;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
            this.owner = owner;
            this.values = values;
            this.definition = definition;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return property.getValueClass().cast(v);
        }

        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            Comparable<?> v = values.get(property);
            return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
        }

        public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
            return getOptionalValue(property).orElse(fallback);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                        + ", it is not an allowed value");
            }
            if (values.get(property).equals(value)) return asState();
            Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
            next.put(property, value);
            return definition.stateOf(next);
        }

        public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
            return hasProperty(property) ? setValue(property, value) : asState();
        }

        /** The state with the property moved to its next possible value (wrapping around). */
        public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
            List<T> all = property.getAllValues();
            int i = all.indexOf(getValue(property));
            return setValue(property, all.get((i + 1) % all.size()));
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean is(Holder<Block> block) {
            return block.value() == owner;
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean liquid() {
            return owner.properties.liquid;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        /** Solid for placement and mob logic: a colliding, non-replaceable, non-liquid block. */
        public boolean isSolid() {
            // After the force flags, the game works out solidity from the collision shape: it must
            // be non-empty and large enough on average, or full height. This stub uses the
            // collision setting and the air, liquid and replaceable flags instead.
            if (owner.properties.forceSolidOn) return true;
            if (owner.properties.forceSolidOff) return false;
            return owner.hasCollision && !isAir() && !liquid() && !canBeReplaced();
        }

        /** Whether the block hides the faces behind it: an occluding solid block. */
        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            // The game asks for a full occlusion shape. This stub uses canOcclude with isSolid, so
            // an occluding solid partial block counts as solid render here.
            return canOcclude() && isSolid();
        }

        /** NeoForge: a player breaks this block; see Block.onDestroyedByPlayer. */
        public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
            return owner.onDestroyedByPlayer(asState(), level, pos, player, willHarvest, fluid);
        }

        /** NeoForge: an explosion destroys this block; see Block.onBlockExploded. */
        public void onBlockExploded(Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
            owner.onBlockExploded(asState(), level, pos, explosion);
        }

        public boolean blocksMotion() {
            // The game uses isSolid with a few blocks left out. Here any colliding non-air block
            // blocks motion, liquids and replaceable blocks included.
            return owner.hasCollision && !isAir();
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean ignitedByLava() {
            return owner.properties.ignitedByLava;
        }

        /** Whether the face is a full support face: a colliding, non-replaceable block. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            // The direction is ignored here. The game checks the block's support shape on that
            // face, so slabs and stairs can answer differently there.
            return isSolid();
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties.isRedstoneConductor.test(asState(), level, pos);
        }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) {
            return owner.properties.isSuffocating.test(asState(), level, pos);
        }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
            return owner.properties.isViewBlocking.test(asState(), level, pos);
        }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
            return owner.properties.isValidSpawn.test(asState(), level, pos, type);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getVisualShape(asState(), level, pos, context);
        }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
            return owner.propagatesSkylightDown(asState(), level, pos);
        }

        public float getShadeBrightness(BlockGetter level, BlockPos pos) {
            return owner.getShadeBrightness(asState(), level, pos);
        }

        public int getLightEmission() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) {
            return getLightEmission();
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties.mapColor.apply(asState());
        }

        public SoundType getSoundType() {
            return owner.properties.soundType;
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) {
            return getSoundType();
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties.pushReaction;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        /**
         * Asks the six neighbours to re-check their shape against this state at pos; each answer
         * is put in place with {@link Block#updateOrDestroy}.
         */
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            for (Direction d : SHAPE_UPDATE_ORDER) {
                BlockPos n = pos.relative(d);
                BlockState neighbour = level.getBlockState(n);
                BlockState updated = neighbour.updateShape(d.getOpposite(), asState(), level, n, pos);
                Block.updateOrDestroy(neighbour, updated, level, n, flags, recursionLeft);
            }
        }

        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            updateNeighbourShapes(level, pos, flags, 512);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public int getAnalogOutputSignal(Level level, BlockPos pos) {
            return owner.getAnalogOutputSignal(asState(), level, pos);
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
            return owner.triggerEvent(asState(), level, pos, id, param);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        public void attack(Level level, BlockPos pos, Player player) {
            owner.attack(asState(), level, pos, player);
        }

        @Nullable
        public MenuProvider getMenuProvider(Level level, BlockPos pos) {
            return owner.getMenuProvider(asState(), level, pos);
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, tool, dropExperience);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Block{").append(owner.idString()).append('}');
            if (!values.isEmpty()) {
                sb.append('[');
                boolean first = true;
                for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
                }
                sb.append(']');
            }
            return sb.toString();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String nameOf(Property property, Comparable value) {
            return property.getName(value);
        }
    }
}
