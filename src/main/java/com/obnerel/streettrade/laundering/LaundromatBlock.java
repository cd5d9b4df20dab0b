/*
 * Makes the laundromat, a front that washes dirty cash at a daily pace backed by the village around
 * it. Placing or first touching it claims it for a player and records it in LaundromatRegistry,
 * whose first-placed front holds the turf against later laundromats and cover shops. An empty hand
 * re-counts the village, pays out what the till has washed since the last visit less the front's
 * costs, then fills the till with the dirty cash the player carries, up to its room. Only the owner
 * can mine it; removing it drops the till as dirty cash and leaves the registry.
 */
package com.obnerel.streettrade.laundering;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cover.CoverShopRegistry;
import com.obnerel.streettrade.customer.CustomerSpawner;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The laundromat: a front whose till washes the owner's dirty cash at a pace the village backs.
 */
public class LaundromatBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<LaundromatBlock> CODEC = simpleCodec(LaundromatBlock::new);

    public LaundromatBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaundromatBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof LaundromatBlockEntity front) {
            setUp(server, pos, front, player);
        }
    }

    /** Stamps the owner and the claim time, and records the same time in the registry. */
    private static void setUp(ServerLevel level, BlockPos pos, LaundromatBlockEntity front, Player owner) {
        front.setUp(owner.getUUID(), level.getGameTime());
        LaundromatRegistry.get(level).register(level, pos, front.placedAt());
    }

    /** Only the owner mines a claimed laundromat. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof LaundromatBlockEntity front && front.owner() != null
                && !front.owner().equals(player.getUUID())) {
            return 0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /** The till drops as dirty cash, and the front leaves the registry. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof LaundromatBlockEntity front && front.till() > 0) {
                for (ItemStack notes : MoneyAPI.dirtyCash(front.till())) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, notes);
                }
            }
            if (level instanceof ServerLevel server) {
                LaundromatRegistry.get(server).unregister(server, pos);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Settles the till, pays out the washed cash less costs, and takes in the dirty cash carried. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server)
                || !(level.getBlockEntity(pos) instanceof LaundromatBlockEntity front)) {
            return InteractionResult.FAIL;
        }
        // Touching an unowned front claims it; someone else's changes nothing.
        if (front.owner() == null) {
            setUp(server, pos, front, player);
        } else if (!front.owner().equals(player.getUUID())) {
            say(player, "message.streettrade.laundromat.not_yours");
            return InteractionResult.CONSUME;
        }
        Optional<BlockPos> bell = CustomerSpawner.villageBell(server, pos);
        if (bell.isEmpty()) {
            say(player, "message.streettrade.laundromat.not_in_village");
            return InteractionResult.CONSUME;
        }
        // An older laundromat or cover shop nearby holds the turf.
        if (LaundromatRegistry.get(server).olderNear(server, pos, front.placedAt())
                || CoverShopRegistry.get(server).olderNear(server, pos, front.placedAt())) {
            say(player, "message.streettrade.laundromat.rival");
            return InteractionResult.CONSUME;
        }
        int villagers = CustomerSpawner.villagersAround(server, bell.get());
        long daily = Math.min((long) villagers * Config.FRONT_DOLLARS_PER_VILLAGER.get(),
                Config.FRONT_MAX_DAILY_DOLLARS.get()) * 100;
        long now = level.getGameTime();
        // Settled before the fill, so cash paid in now never counts for time gone before it came.
        long gross = front.settle(now, daily);
        long net = gross - gross * Config.FRONT_COST_PERCENT.get() / 100;
        if (net > 0) {
            MoneyAPI.pay(player, net);
        }
        long taken = MoneyAPI.takeDirtyCash(player, Math.min(MoneyAPI.dirtyCashCarried(player), front.room(daily)));
        front.fill(taken, now);
        player.displayClientMessage(Component.translatable("message.streettrade.laundromat.status",
                MoneyAPI.format(net), MoneyAPI.format(front.till()), MoneyAPI.format(daily)), false);
        return InteractionResult.CONSUME;
    }

    /** Shown on the action bar. */
    private static void say(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
