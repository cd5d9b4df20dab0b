/*
 * Makes the controller block of the cellar lab. It faces its placer and carries FORMED, which the
 * block entity sets when it checks its casings and vats. Placing it claims the lab, records a tier
 * the item carried in CellarLabs and checks the structure once. Crates go in by hand through the
 * lab's view, and an empty hand opens the machine screen, which also shows an unformed lab. Only
 * the owner can mine it; removing it drops the crates and the output, forgets the lab in
 * CellarLabs and empties the entity. A stranger's click, with or without an item, is told the lab
 * is not his and opens no screen.
 */
package com.obnerel.streettrade.cellar;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the cellar lab: holds the lab's block entity and opens its screen.
 */
public class CellarLabBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    public static final MapCodec<CellarLabBlock> CODEC = simpleCodec(CellarLabBlock::new);
    /** Whether the casings and vats stand complete; set by CellarLabBlockEntity.checkStructure. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public CellarLabBlock(Properties properties) {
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
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CellarLabBlockEntity(pos, state);
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof CellarLabBlockEntity lab ? new CellarLabView(lab, level) : null;
    }

    /**
     * The placer owns the lab. A tier loaded from the item is recorded for him, since loading it
     * bypasses setTier.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CellarLabBlockEntity lab) {
            lab.setOwner(player.getUUID());
            CellarLabs.get(server).set(server, pos, player.getUUID(), lab.tier());
            lab.checkStructure(level);
        }
    }

    /** Only the owner mines a claimed lab. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CellarLabBlockEntity lab && !lab.ownedBy(player.getUUID())) {
            return 0;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /** Drops the crates and the output, and the lab's tier no longer counts for its owner. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CellarLabBlockEntity lab) {
            for (ItemStack stack : lab.contents()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            lab.clear();
            if (level instanceof ServerLevel server) {
                CellarLabs.get(server).remove(server, pos);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Crates go in by hand as through the screen; the rest, a stranger's crates too, goes on to useWithoutItem. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return insertByHand(stack, level, pos, player);
    }

    /**
     * An empty hand opens the screen, which tells an unformed lab from a working one; a stranger is
     * told the lab is not his instead.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            if (level.getBlockEntity(pos) instanceof CellarLabBlockEntity lab && !lab.ownedBy(player.getUUID())) {
                player.displayClientMessage(Component.translatable("message.streettrade.cellar_lab.not_yours"), true);
            } else {
                MachineMenu.open(serverPlayer, pos);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
