package com.obnerel.streettrade.drying;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.HandViews;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Drying rack: a 2-wide x 2-tall multiblock of four parts. The block entity
 * lives only in the master part at the origin of the assembly; every part
 * forwards interaction to it. Weed buds hung on the rack dry over time and are
 * taken off by hand together with any trim.
 */
public class DryingRackBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {
    /** Exposes the rack at the assembly's origin as a machine view. */
    @Override
    @Nullable
    public MachineView machineView(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The state is checked first, because PART and FACING are read from it to find the origin.
        // Null is returned when this position holds no rack or the master has no block entity.
        if (!state.is(this)) return null;
        BlockPos origin = originOf(state, pos);
        return level.getBlockEntity(origin) instanceof DryingRackBlockEntity rack
                ? new HandViews.Rack(rack, level, origin) : null;
    }

    /** Processing time of a weed bud on the drying rack. */
    public static long dryingTicks(@Nullable Level level) {
        return Processing.ticks(level, Processing.DRYING_RACK, ModItems.WEED_BUD.get());
    }

    public static final MapCodec<DryingRackBlock> CODEC = DryingRackBlock.simpleCodec(DryingRackBlock::new);
    public static final EnumProperty<RackPart> PART = EnumProperty.create("part", RackPart.class);

    // Shape per column before rotation: bx = 0 spans x 1..16, bx = 1 spans x 0..15; depth z 1..15.
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);
    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            SHAPES.put(facing, new VoxelShape[] {
                    rotated(1, 0, 1, 16, 16, 15, facing),   // bx = 0
                    rotated(0, 0, 1, 15, 16, 15, facing),   // bx = 1
            });
        }
    }

    public DryingRackBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, RackPart.BOTTOM_0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Position of the origin part, found by undoing this part's column and row offsets. */
    public static BlockPos originOf(BlockState state, BlockPos pos) {
        RackPart part = state.getValue(PART);
        Direction right = state.getValue(FACING).getClockWise();
        return pos.relative(right, -part.bx).below(part.by);
    }

    /** Position of the given part for an assembly at origin with the given facing. */
    public static BlockPos cellOf(BlockPos origin, Direction facing, RackPart part) {
        return origin.relative(facing.getClockWise(), part.bx).above(part.by);
    }

    private static VoxelShape rotated(double x1, double y1, double z1, double x2, double y2, double z2,
                                      Direction facing) {
        // Each pass turns the box a quarter turn clockwise about the block centre, mapping (x, z)
        // to (16 - z, x). Example: x 1..16, z 1..15 turned once gives x 1..15, z 1..16. FACING
        // EAST takes one turn, SOUTH two, WEST three, and NORTH none.
        double ax = x1, az = z1, bx = x2, bz = z2;
        int turns = switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        for (int i = 0; i < turns; i++) {
            double nAx = 16 - bz, nAz = ax, nBx = 16 - az, nBz = bx;
            ax = nAx; az = nAz; bx = nBx; bz = nBz;
        }
        return Block.box(ax, y1, az, bx, y2, bz);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // PART.bx is 0 or 1 and indexes the two shapes built for this facing.
        return SHAPES.get(state.getValue(FACING))[state.getValue(PART).bx];
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty visual shape, full shade brightness and skylight passing down keep the rack
        // from darkening or shading the blocks around it.
        return Shapes.empty();
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /** All four cells must lie inside the world border, below build height, and be replaceable. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The rack's front faces the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos clicked = context.getClickedPos();
        // The clicked cell becomes BOTTOM_1, so the origin sits one step counter-clockwise of it.
        // Every cell is then checked against that origin before anything is placed.
        BlockPos origin = clicked.relative(facing.getClockWise(), -1);
        Level level = context.getLevel();
        for (RackPart part : RackPart.values()) {
            BlockPos cell = cellOf(origin, facing, part);
            // A null result cancels the whole placement, so a partial assembly is never started by
            // this method.
            if (!level.getWorldBorder().isWithinBounds(cell) || cell.getY() >= level.getMaxBuildHeight()
                    || !level.getBlockState(cell).canBeReplaced(context)) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, RackPart.BOTTOM_1);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The parts are placed on the server only. The client receives them through the UPDATE_ALL
        // block updates.
        if (level.isClientSide) return;
        BlockPos origin = originOf(state, pos);
        Direction facing = state.getValue(FACING);
        // The clicked cell already holds BOTTOM_1, so only the other three parts are set here.
        // Setting BOTTOM_0 creates the master's block entity through newBlockEntity.
        for (RackPart part : new RackPart[] {RackPart.BOTTOM_0, RackPart.TOP_0, RackPart.TOP_1}) {
            level.setBlock(cellOf(origin, facing, part), state.setValue(PART, part), Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        RackPart part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        // The part's neighbours in the assembly: the other column on the same row,
        // and the same column on the other row. If either is gone, this part breaks too.
        Direction sideways = part.bx == 0 ? facing.getClockWise() : facing.getCounterClockWise();
        Direction vertical = part.by == 0 ? Direction.UP : Direction.DOWN;
        RackPart expected = null;
        if (direction == sideways) expected = RackPart.at(1 - part.bx, part.by);
        else if (direction == vertical) expected = RackPart.at(part.bx, 1 - part.by);
        // A matching neighbour must also share this FACING. Two touching racks facing differently
        // therefore never hold each other up.
        if (expected != null && (!neighbour.is(this)
                || neighbour.getValue(FACING) != facing
                || neighbour.getValue(PART) != expected)) {
            // Turning to air sends fresh updates to this part's own partners, so losing one part
            // takes down the whole assembly.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    /** In creative, breaking a non-master part also removes the master without loot drops
     *  and plays its break effect at the origin. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && player.isCreative() && !state.getValue(PART).isMaster()) {
            BlockPos origin = originOf(state, pos);
            BlockState master = level.getBlockState(origin);
            if (master.is(this) && master.getValue(PART).isMaster()) {
                // These flags update clients and neighbours and suppress drops. Updating
                // neighbours lets the remaining parts break through updateShape.
                level.setBlock(origin, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_NEIGHBORS);
                level.levelEvent(player, 2001, origin, Block.getId(master));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Capabilities are refreshed only when a rack first appears here, not on a rack-to-rack
        // state change.
        if (!oldState.is(this)) level.invalidateCapabilities(pos);
    }

    /** Drops the rack's contents when the master part is removed. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos,
                            BlockState newState, boolean movedByPiston) {
        // This only runs when the block itself changes. A state-only change, such as setting PART,
        // keeps the contents.
        if (!state.is(newState.getBlock())) {
            // Only the master owns a block entity, so contents drop exactly once even though all
            // four parts are removed.
            if (state.getValue(PART).isMaster() && level.getBlockEntity(pos) instanceof DryingRackBlockEntity rack) {
                // Contents are read at the current game time. Buds that have finished drying drop
                // in their dried form, if contents reports them that way.
                for (ItemStack stack : rack.contents(level.getGameTime())) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                }
            }
            level.invalidateCapabilities(pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    private static DryingRackBlockEntity rackAt(Level level, BlockState state, BlockPos pos) {
        // The call resolves through the origin, so any of the four parts reaches the same rack.
        // The result is null if the master's block entity is missing.
        return level.getBlockEntity(originOf(state, pos)) instanceof DryingRackBlockEntity rack ? rack : null;
    }

    // Hangs weed buds at the held grade: one per click, the whole stack when sneaking.
    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                   Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(ModItems.WEED_BUD.get()))
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports success without changing anything. The server decides the outcome.
        if (level.isClientSide) return net.minecraft.world.ItemInteractionResult.SUCCESS;
        DryingRackBlockEntity rack = rackAt(level, state, pos);
        if (rack == null) return net.minecraft.world.ItemInteractionResult.FAIL;
        int wanted = player.isShiftKeyDown() ? stack.getCount() : 1;
        int hung = rack.hang(wanted, level.getGameTime(), dryingTicks(level), Grade.of(stack));
        // A full rack still returns CONSUME, so the bud is not passed on to other interactions.
        if (hung == 0) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.streettrade.drying_rack.full"), true);
            return net.minecraft.world.ItemInteractionResult.CONSUME;
        }
        // Only the number actually hung is taken from the stack, so a partly full rack leaves the
        // rest in hand.
        stack.consume(hung, player);
        level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.8F, 0.9F);
        return net.minecraft.world.ItemInteractionResult.CONSUME;
    }

    // Empty hand: a player opens the screen. Otherwise takes all dried buds and all trim, by grade
    // from best to worst; if there is nothing to take, reports an empty rack or the minutes left.
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        DryingRackBlockEntity rack = rackAt(level, state, pos);
        if (rack == null) return InteractionResult.FAIL;
        // A player opens the screen, whose fields give the buds and the trim.
        if (player instanceof ServerPlayer serverPlayer && MachineMenu.open(serverPlayer, pos)) return InteractionResult.CONSUME;
        long now = level.getGameTime();
        // Dry buds are taken up to the rack's capacity. Trim is taken without limit.
        int[] buds = rack.takeDryGraded(now, DryingRackBlockEntity.CAPACITY, -1);
        int budCount = 0;
        for (int n : buds) budCount += n;
        int[] trim = rack.takeTrimGraded(Integer.MAX_VALUE, -1);
        int trimCount = 0;
        for (int n : trim) trimCount += n;
        if (budCount > 0 || trimCount > 0) {
            // Grades are given from index 3 down to 0, the best first. This matches the order the
            // comment above states.
            for (int g = Grade.TOP; g >= 0; g--) give(player, Grade.with(
                    new ItemStack(ModItems.DRIED_WEED_BUD.get()), g), buds[g]);
            for (int g = Grade.TOP; g >= 0; g--) give(player, Grade.with(
                    new ItemStack(ModItems.WEED_TRIM.get()), g), trim[g]);
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 0.8F, 1.1F);
            return InteractionResult.CONSUME;
        }
        if (rack.isEmpty()) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.streettrade.drying_rack.empty"), true);
        } else {
            // Ticks are rounded up to whole minutes of 1200 ticks each, with a floor of 1.
            // Examples: 1201 ticks gives 2 minutes, and 0 ticks still shows 1 minute.
            long minutes = Math.max(1, (rack.ticksUntilNextDry(now) + 1199) / 1200);
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                    "message.streettrade.drying_rack.not_dry", minutes), true);
        }
        return InteractionResult.CONSUME;
    }

    private static void give(Player player, ItemStack kind, int count) {
        // Counts are split into stacks no larger than the item's maximum. Anything that does not
        // fit in the inventory is dropped at the player.
        while (count > 0) {
            int n = Math.min(count, kind.getMaxStackSize());
            ItemStack out = kind.copyWithCount(n);
            if (!player.addItem(out)) player.drop(out, false);
            count -= n;
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master part carries a block entity. All other parts forward to it through
        // originOf.
        return state.getValue(PART).isMaster() ? new DryingRackBlockEntity(pos, state) : null;
    }
}
