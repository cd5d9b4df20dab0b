/*
 * Makes the hand sieve. Dried bud, trim and fresh bud go in by hand or through the machine screen,
 * which an empty hand opens; the screen's buttons shake the kief and seeds out. LOADED shows
 * whether anything lies in the sieve and is kept in step by SieveBlockEntity. Removing the sieve
 * drops what it holds.
 */
package com.obnerel.streettrade.hash;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.HandViews;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;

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
 * The sieve: shakes kief out of dried bud and trim, and seeds out of fresh bud.
 */
public class SieveBlock extends Block implements EntityBlock, MachineHost {

    public static final MapCodec<SieveBlock> CODEC = simpleCodec(SieveBlock::new);
    /** Whether anything lies in the sieve; set by SieveBlockEntity. */
    public static final BooleanProperty LOADED = BooleanProperty.create("loaded");

    public SieveBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LOADED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LOADED);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SieveBlockEntity(pos, state);
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SieveBlockEntity sieve
                ? new HandViews.Sieve(sieve, level, pos) : null;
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

    /** Breaking the sieve drops what lies in it. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof SieveBlockEntity sieve) {
            for (ItemStack stack : sieve.contents()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
