// Stand-in for Minecraft's PistonBaseBlock, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.PushReaction;

/**
 * A piston base: a facing and whether it is extended. A redstone signal from any side but its
 * front (or from around the block above) extends it at once: the line of up to
 * {@value #MAX_PUSH} blocks in front moves one block on, a block that breaks when pushed
 * (PushReaction.DESTROY) is destroyed with its drops, and the head takes the front position. Losing
 * the signal takes the head back. Blocks with block entities, unbreakable blocks and
 * PushReaction.BLOCK stop it. No moving-block animation: the move is done in the same tick.
 */
public class PistonBaseBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;
    /** The most blocks one piston moves. */
    public static final int MAX_PUSH = 12;

    private final boolean isSticky;

    public PistonBaseBlock(boolean sticky, Properties properties) {
        super(properties);
        this.isSticky = sticky;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(EXTENDED, false));
    }

    public boolean isSticky() {
        return isSticky;
    }

    @Override
    protected MapCodec<? extends PistonBaseBlock> codec() {
        return MapCodec.unit(() -> new PistonBaseBlock(isSticky, Properties.of()));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, EXTENDED);
    }

    /** Faces the placer. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (!level.isClientSide) checkIfExtend(level, pos, state);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !level.isClientSide) checkIfExtend(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        if (!level.isClientSide) checkIfExtend(level, pos, state);
    }

    /** An extended base takes its head along when it goes. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && state.getValue(EXTENDED)) {
            BlockPos front = pos.relative(state.getValue(FACING));
            BlockState head = level.getBlockState(front);
            if (head.is(Blocks.PISTON_HEAD) && head.getValue(PistonHeadBlock.FACING) == state.getValue(FACING)) {
                level.setBlock(front, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Extends on a signal and retracts without one. */
    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        boolean signal = getNeighborSignal(level, pos, facing);
        if (signal && !state.getValue(EXTENDED)) {
            extend(level, pos, state, facing);
        } else if (!signal && state.getValue(EXTENDED)) {
            retract(level, pos, state, facing);
        }
    }

    /** A signal into the base from any side but its front, or into the block above it. */
    private static boolean getNeighborSignal(Level level, BlockPos pos, Direction facing) {
        for (Direction d : Direction.values()) {
            if (d != facing && level.hasSignal(pos.relative(d), d)) return true;
        }
        if (level.hasSignal(pos, Direction.DOWN)) return true;
        BlockPos above = pos.above();
        for (Direction d : Direction.values()) {
            if (d != Direction.DOWN && level.hasSignal(above.relative(d), d)) return true;
        }
        return false;
    }

    /** Moves the line in front on by one block and puts the head in front; false when blocked. */
    private boolean extend(Level level, BlockPos pos, BlockState state, Direction facing) {
        List<BlockPos> push = new ArrayList<>();
        BlockPos destroy = null;
        BlockPos at = pos.relative(facing);
        while (true) {
            if (level.isOutsideBuildHeight(at)) return false;
            BlockState here = level.getBlockState(at);
            if (here.isAir()) break;
            if (!isPushable(here, level, at)) return false;
            if (here.getPistonPushReaction() == PushReaction.DESTROY) {
                destroy = at;
                break;
            }
            if (push.size() >= MAX_PUSH) return false;
            push.add(at);
            at = at.relative(facing);
        }
        if (destroy != null) {
            BlockState broken = level.getBlockState(destroy);
            BlockEntity be = broken.hasBlockEntity() ? level.getBlockEntity(destroy) : null;
            dropResources(broken, level, destroy, be);
            level.setBlock(destroy, level.getFluidState(destroy).createLegacyBlock(), UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE);
        }
        List<BlockState> moving = new ArrayList<>();
        for (BlockPos p : push) moving.add(level.getBlockState(p));
        for (int i = push.size() - 1; i >= 0; i--) {
            level.setBlock(push.get(i).relative(facing), moving.get(i), UPDATE_ALL | UPDATE_MOVE_BY_PISTON);
        }
        level.setBlock(pos, state.setValue(EXTENDED, true), UPDATE_ALL | UPDATE_MOVE_BY_PISTON);
        level.setBlock(pos.relative(facing), Blocks.PISTON_HEAD.defaultBlockState().setValue(PistonHeadBlock.FACING, facing),
                UPDATE_ALL | UPDATE_MOVE_BY_PISTON);
        return true;
    }

    /** Takes the head back; a plain piston leaves what it pushed where it is. */
    private void retract(Level level, BlockPos pos, BlockState state, Direction facing) {
        level.setBlock(pos, state.setValue(EXTENDED, false), UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE);
        BlockPos front = pos.relative(facing);
        if (level.getBlockState(front).is(Blocks.PISTON_HEAD)) {
            level.setBlock(front, Blocks.AIR.defaultBlockState(), UPDATE_ALL | UPDATE_MOVE_BY_PISTON);
        }
        level.updateNeighborsAt(pos, this);
    }

    /** Whether a piston may move (or break) this block. */
    public static boolean isPushable(BlockState state, Level level, BlockPos pos) {
        if (state.getDestroySpeed(level, pos) < 0) return false;
        if (state.getBlock() instanceof PistonBaseBlock) return !state.getValue(EXTENDED);
        PushReaction reaction = state.getPistonPushReaction();
        if (reaction == PushReaction.BLOCK) return false;
        if (reaction == PushReaction.DESTROY) return true;
        return !state.hasBlockEntity();
    }
}
