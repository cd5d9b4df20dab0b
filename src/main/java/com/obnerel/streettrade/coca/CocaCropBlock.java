/*
 * Makes the coca shrub, planted from a coca seed on farmland. AGE runs from 0 to 3, and 3 is ripe.
 * Random ticks in enough light grow it one stage at a time, and a stage grown on fully wet
 * farmland counts as tended, which sets the grade of the leaves. A ripe shrub is picked, not cut:
 * by an empty hand, with the leaves dropping at the shrub, or by a dispenser with shears through
 * CocaDispense. Picking sets it back to age one with at most one tended stage, so it can grow back
 * to the top grade. Breaking it drops what its loot table names.
 */
package com.obnerel.streettrade.coca;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The coca shrub: grows in three stages and is picked for its leaves.
 */
public class CocaCropBlock extends BushBlock {

    public static final MapCodec<CocaCropBlock> CODEC = simpleCodec(CocaCropBlock::new);
    /** Growth stage 0..3; 3 is ripe. */
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    /** Stages grown on wet farmland, 0..3; the grade is read from here. */
    public static final IntegerProperty TENDED = IntegerProperty.create("tended", 0, 3);
    /** The ripe stage, and the number of stages a grade is scaled to. */
    private static final int MAX_AGE = 3;

    private static final int MIN_LIGHT = 9; // vanilla crop rule
    /** One in this many random ticks grows the shrub a stage. */
    private static final int GROW_CHANCE = 14;

    private static final VoxelShape SHAPE_YOUNG = Block.box(3.0, 0.0, 3.0, 13.0, 8.0, 13.0);
    private static final VoxelShape SHAPE_FULL = Block.box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);

    public CocaCropBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0).setValue(TENDED, 0));
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE, TENDED);
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AGE) == 0 ? SHAPE_YOUNG : SHAPE_FULL;
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return state.getValue(AGE) < MAX_AGE;
    }

    /** Grows a stage now and then in enough light; a stage on fully wet farmland is tended. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.getValue(AGE);
        if (age >= MAX_AGE || level.getRawBrightness(pos.above(), 0) < MIN_LIGHT
                || random.nextInt(GROW_CHANCE) != 0) {
            return;
        }
        BlockState soil = level.getBlockState(pos.below());
        boolean wet = soil.hasProperty(FarmBlock.MOISTURE) && soil.getValue(FarmBlock.MOISTURE) >= FarmBlock.MAX_MOISTURE;
        // Tended stages never outnumber the stages grown.
        int tended = Math.min(age + 1, state.getValue(TENDED) + (wet ? 1 : 0));
        level.setBlock(pos, state.setValue(AGE, age + 1).setValue(TENDED, tended), Block.UPDATE_CLIENTS);
    }

    /** The grade the leaves have: tended stages out of three. */
    public static int gradeOf(BlockState state) {
        return Grade.fromSteps(state.getValue(TENDED), MAX_AGE);
    }

    /**
     * Picks a ripe shrub: hands three to five graded leaves to {@code out} and sets the shrub back to
     * age one, keeping at most one tended stage. False, and nothing changes, unless it is ripe.
     */
    public static boolean pick(Level level, BlockPos pos, BlockState state, Consumer<ItemStack> out) {
        if (state.getValue(AGE) != MAX_AGE) {
            return false;
        }
        out.accept(Grade.with(new ItemStack(ModItems.COCA_LEAF.get(), 3 + level.getRandom().nextInt(3)),
                gradeOf(state)));
        level.setBlock(pos, state.setValue(AGE, 1).setValue(TENDED, Math.min(1, state.getValue(TENDED))),
                Block.UPDATE_CLIENTS);
        level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES, SoundSource.BLOCKS, 1.0F,
                0.8F + level.getRandom().nextFloat() * 0.4F);
        return true;
    }

    /** An empty hand picks a ripe shrub, and the leaves drop at it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (state.getValue(AGE) != MAX_AGE) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            pick(level, pos, state, leaves -> Block.popResource(level, pos, leaves));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
