/*
 * Makes the hand-worked hash press. Kief goes in by hand or through the machine screen, which an
 * empty hand opens; the screen's button starts a timed press whose hash is taken from the screen.
 * PRESSED shows a running press and is kept in step by HashPressBlockEntity. pressTicks names the
 * press time, which the hydraulic press shares. Removing the press drops its kief and hash.
 */
package com.obnerel.streettrade.hash;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.HandViews;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The hash press: presses loose kief into hash over a set time.
 */
public class HashPressBlock extends Block implements EntityBlock, MachineHost {

    public static final MapCodec<HashPressBlock> CODEC = simpleCodec(HashPressBlock::new);
    /** Whether a press is running; set by HashPressBlockEntity. */
    public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");

    public HashPressBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PRESSED, false));
    }

    /** How long one press takes: the kief's processing recipe, else the configured hours. */
    public static long pressTicks() {
        return Processing.ticks(null, Processing.HASH_PRESS, ModItems.KIEF.get());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PRESSED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HashPressBlockEntity(pos, state);
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof HashPressBlockEntity press
                ? new HandViews.HashPress(press, level, pos) : null;
    }

    /** What the screen takes goes in by hand too; anything else falls through to the screen. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return insertByHand(stack, level, pos, player);
    }

    /** An empty hand opens the screen. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            MachineMenu.open(serverPlayer, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Breaking the press drops its kief, and its hash once pressed. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof HashPressBlockEntity press) {
            for (ItemStack stack : press.contents(level.getGameTime())) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
