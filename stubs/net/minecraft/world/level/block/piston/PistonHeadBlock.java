// Stand-in for Minecraft's PistonHeadBlock, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.piston;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The head of an extended piston. It stands only in front of an extended base that faces the same
 * way; breaking the head breaks the base as well.
 */
public class PistonHeadBlock extends Block {

    public static final MapCodec<PistonHeadBlock> CODEC = simpleCodec(PistonHeadBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PistonHeadBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends PistonHeadBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Whether the state behind the head is its extended base. */
    private static boolean isFittingBase(BlockState head, BlockState behind) {
        return behind.getBlock() instanceof PistonBaseBlock && behind.getValue(PistonBaseBlock.EXTENDED)
                && behind.getValue(PistonBaseBlock.FACING) == head.getValue(FACING);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return isFittingBase(state, level.getBlockState(pos.relative(state.getValue(FACING).getOpposite())));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)
                ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : state;
    }

    /** A head broken on its own takes its base along (with the base's drops). */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        BlockPos behind = pos.relative(state.getValue(FACING).getOpposite());
        if (!state.is(newState.getBlock()) && !movedByPiston && isFittingBase(state, level.getBlockState(behind))) {
            level.destroyBlock(behind, true);
        }
    }
}
