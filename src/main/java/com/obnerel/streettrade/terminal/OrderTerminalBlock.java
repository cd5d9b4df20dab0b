package com.obnerel.streettrade.terminal;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalTrade;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The order terminal block: owned by a player, hands out arrived deliveries and
 * opens the terminal shop when used.
 */
public class OrderTerminalBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {
    public static final MapCodec<OrderTerminalBlock> CODEC = simpleCodec(OrderTerminalBlock::new);

    public OrderTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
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
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OrderTerminalBlockEntity(pos, state);
    }

    /** The terminal's machine view, or null if the block entity is missing. */
    @Override
    @Nullable
    public MachineView machineView(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity t
                ? new OrderTerminalView(t, level) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a placing player claims the terminal. Other placers leave it unclaimed until it is
        // first used.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity t) {
            t.setOwner(player.getUUID());
        }
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Unbreakable for anyone but the owner, and while deliveries are underway.
        if (level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity t
                && (!t.ownedBy(player.getUUID())
                || player.level() != null && t.underway(player.level().getGameTime()))) {
            return 0F;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block is actually replaced by another block, not on a state change.
        // The queue is dropped as items so nothing is lost.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity t) {
            for (ItemStack stack : t.takeAll()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; all ownership and delivery handling happens on the
        // server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof OrderTerminalBlockEntity t) {
            // An unclaimed terminal goes to the first player who uses it.
            if (t.owner() == null) {
                t.setOwner(player.getUUID());
            } else if (!t.ownedBy(player.getUUID())) {
                say(player, "message.streettrade.terminal.not_yours");
                return InteractionResult.CONSUME;
            }
            // Starter items are queued as already arrived, so they are handed out just below.
            welcome(server, t, player);
            boolean got = giveArrived(server, t, player);
            if (player instanceof ServerPlayer sp) {
                TerminalShop.open(sp, pos,
                        got ? TerminalStatePayload.Outcome.TAKEN : TerminalStatePayload.Outcome.NONE);
            } else {
                // No shop screen for other players: the status goes to chat instead.
                report(server, t, player);
            }
            return InteractionResult.CONSUME;
        }
        // Reached when the block entity is missing; the click is still consumed.
        return InteractionResult.CONSUME;
    }

    /**
     * Hands every arrived delivery to the player, dropping what does not fit in
     * the inventory.
     *
     * @return whether anything was handed over
     */
    static boolean giveArrived(ServerLevel level, OrderTerminalBlockEntity t, Player player) {
        List<ItemStack> got = t.takeArrived(level.getGameTime());
        for (ItemStack stack : got) {
            // Anything that does not fit in the inventory is dropped at the player, not kept in
            // the queue.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        if (!got.isEmpty()) {
            level.playSound(null, t.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        return !got.isEmpty();
    }

    /** Gives out pending starter items and names each supplier they came from. */
    static void welcome(ServerLevel level, OrderTerminalBlockEntity t, Player player) {
        for (SupplierType type : TerminalTrade.starters(level, t, player.getUUID())) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.terminal.starter",
                    Component.translatable("gui.streettrade.supplier.type." + type.key())), false);
        }
    }

    /**
     * Sends the selected offer's status to chat and, if deliveries are still on
     * their way, how many and the minutes until the next one.
     */
    static void report(ServerLevel level, OrderTerminalBlockEntity t, Player player) {
        player.displayClientMessage(TerminalTrade.describe(level, player.getUUID(), TerminalTrade.selected(t)), false);
        long now = level.getGameTime();
        OrderTerminalBlockEntity.Delivery next = t.next(now);
        if (next != null) {
            int pending = 0;
            for (OrderTerminalBlockEntity.Delivery d : t.deliveries()) if (d.due() > now) pending++;
            // Minutes rounded up, never less than one.
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.terminal.pending", pending,
                    Math.max(1, (next.due() - now + 1199) / 1200)), false);
        }
    }

    /**
     * Reports an order result on the actionbar: failures by their message,
     * blocked offers by their status; ORDERED and NONE say nothing here.
     */
    static void answer(ServerLevel level, OrderTerminalBlockEntity t, Player player, TerminalTrade.Result result) {
        String key = TerminalTrade.failure(result);
        if (key != null) {
            say(player, key);
        } else if (result != TerminalTrade.Result.ORDERED && result != TerminalTrade.Result.NONE) {
            player.displayClientMessage(TerminalTrade.describe(level, player.getUUID(), TerminalTrade.selected(t)), true);
        }
    }

    /** Shows a translated message on the actionbar. */
    static void say(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
