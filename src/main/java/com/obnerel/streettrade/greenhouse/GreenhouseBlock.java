/*
 * Makes the controller block of the greenhouse. It faces its placer and carries FORMED, which the
 * block entity sets from its structure checks; while formed the controller draws no model of its
 * own, since GreenhouseRenderer draws the house. The server ticker runs
 * GreenhouseBlockEntity.serverTick. A water bucket pours into the house's tank, an empty hand opens
 * the machine screen even for an unbuilt house, and comparators read the house's signal. Removing
 * the controller drops everything inside, releases the parts and empties the entity.
 */
package com.obnerel.streettrade.greenhouse;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the greenhouse, whose beds grow weed on power and water.
 */
public class GreenhouseBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    public static final MapCodec<GreenhouseBlock> CODEC = simpleCodec(GreenhouseBlock::new);
    /** Whether the shell stands complete; set by GreenhouseBlockEntity.checkStructure. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public GreenhouseBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(FORMED) ? 1.0F : super.getShadeBrightness(state, level, pos);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GreenhouseBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                            BlockEntityType<T> type) {
        if (level.isClientSide || type != ModBlockEntities.GREENHOUSE.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> GreenhouseBlockEntity.serverTick(lvl, pos, st, (GreenhouseBlockEntity) be);
    }

    /** The view of the house, built or not; an unbuilt one says so on the screen. */
    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GreenhouseBlockEntity house
                ? new GreenhouseView(house, level, pos) : null;
    }

    /** A water bucket pours into the tank when a whole bucket fits, and comes back empty. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(Items.WATER_BUCKET) || !(level.getBlockEntity(pos) instanceof GreenhouseBlockEntity house)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && house.pourBucket()) {
            if (!player.getAbilities().instabuild) {
                player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            }
            level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            MachineMenu.open(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the controller drops buds, seeds and planted seeds, and turns the parts back into plain blocks. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof GreenhouseBlockEntity house) {
            for (ItemStack stack : house.contents()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            house.showParts(false);
            house.clear();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof GreenhouseBlockEntity house ? house.signal() : 0;
    }
}
