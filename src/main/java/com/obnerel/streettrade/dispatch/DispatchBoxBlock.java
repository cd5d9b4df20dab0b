package com.obnerel.streettrade.dispatch;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.station.StationBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The dispatch box: holds loaded wares, sends them off as shipments and keeps the cash that
 * comes back for its owner.
 *
 * <ul>
 *   <li><b>Load:</b> right-click the box with a ware in the main hand and the whole stack is
 *       weighed in.</li>
 *   <li><b>Retired:</b> right-click with an empty hand hands the shipments and the cash over to
 *       the messenger courier, gives the loaded wares back and shows the status.</li>
 * </ul>
 *
 * <p>The owner is whoever places or first uses the box; nobody else can use or break it.</p>
 */
public class DispatchBoxBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    public static final MapCodec<DispatchBoxBlock> CODEC = simpleCodec(DispatchBoxBlock::new);

    public DispatchBoxBlock(BlockBehaviour.Properties properties) {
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
        // The box faces back toward the player who places it, so its front looks at them.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DispatchBoxBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public MachineView machineView(ServerLevel level, BlockPos pos) {
        // Any other block entity at this position yields no view rather than a wrong one.
        return level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box
                ? new DispatchView(box, level) : null;
    }

    /** Whoever places the box becomes its owner. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is only set on the server, and only when a player placed it; a box placed
        // otherwise stays unowned until first use claims it.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box) {
            box.setOwner(player.getUUID());
        }
    }

    /** Only the owner can break the box, and only while it holds nothing and has nothing under way. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // A returned progress of 0 means the block never breaks for that player, however long they
        // mine.
        if (level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box
                && (!box.ownedBy(player.getUUID()) || box.busy())) {
            return 0;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    // When the box goes away anyway, shipments and cash go to the owner's courier; cash left in
    // an unowned box (as dirty money) and the loaded wares are dropped.
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only when the block itself changes; a state change of the same block (such as facing)
        // keeps the contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box) {
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.5;
            double z = pos.getZ() + 0.5;
            if (level instanceof ServerLevel server) {
                box.retire(server);
            }
            if (box.cash() > 0) {
                // The cash is zeroed by takeCash before the notes drop, so it can't be paid out
                // twice.
                for (ItemStack notes : MoneyAPI.dirtyCash(box.takeCash())) {
                    Containers.dropItemStack(level, x, y, z, notes);
                }
            }
            int bags = 0;
            // At most 512 stacks are dropped; anything beyond that cap is lost with the block.
            while (!box.lots().isEmpty() && bags++ < 512) {
                Containers.dropItemStack(level, x, y, z, box.takeLast());
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Using a ware on the box loads it. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand or the off hand falls through to useWithoutItem, which handles shipping
        // and collecting.
        if (stack.isEmpty() || hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success so the hand swings; all state changes happen on the
        // server.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // A refused claim still consumes the click, so the ware isn't used on anything else.
        if (!(level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box) || !claim(box, player)) {
            return ItemInteractionResult.CONSUME;
        }
        int loaded = load(box, stack, player);
        if (loaded > 0) {
            level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.8F, 0.9F);
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server)
                || !(level.getBlockEntity(pos) instanceof DispatchBoxBlockEntity box) || !claim(box, player)) {
            return InteractionResult.CONSUME;
        }
        // Empty hand: hand everything over, then show the status.
        handOver(server, box, player, List.of());
        level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6F, 1.2F);
        report(server, box, player);
        return InteractionResult.CONSUME;
    }

    /**
     * The retired box's hand-over for a player the caller has checked: shipments and cash go to
     * the owner's messenger courier, the loaded lots and the {@code extra} stacks to the player.
     */
    public static void handOver(ServerLevel level, DispatchBoxBlockEntity box, Player player, List<ItemStack> extra) {
        box.retire(level);
        for (ItemStack stack : box.takeAllLots(Integer.MAX_VALUE)) StationBlock.give(player, stack);
        for (ItemStack stack : extra) StationBlock.give(player, stack);
    }

    /** Weighs a shippable stack in. Returns the count taken (0 if refused with a message). */
    static int load(DispatchBoxBlockEntity box, ItemStack stack, Player player) {
        // A refused stack is left untouched in the hand.
        if (!Shipping.ships(stack)) {
            Shipping.say(player, "message.streettrade.dispatch.not_ware");
            return 0;
        }
        int count = stack.getCount();
        // The whole stack goes in or none of it; a full box takes nothing.
        if (!box.add(stack, count, Config.SHIPPING_MAX_LOTS.get())) {
            Shipping.say(player, "message.streettrade.dispatch.full");
            return 0;
        }
        // The stack is shrunk only after the box accepted it, so no items vanish on refusal.
        stack.shrink(count);
        player.displayClientMessage(Component.translatable(
                "message.streettrade.dispatch.loaded",
                Shipping.grams(box.grams())), true);
        return count;
    }

    /** Status lines: loaded weight, shipments under way, next return, the current order and its wish. */
    static void report(ServerLevel level, DispatchBoxBlockEntity box, Player player) {
        player.displayClientMessage(Component.translatable(
                "message.streettrade.dispatch.status",
                Shipping.grams(box.grams()),
                box.shipments().size()), false);
        DispatchBoxBlockEntity.Shipment next = box.next();
        if (next != null) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dispatch.next",
                    CalendarBridgeDate.of(level, next.back())), false);
        }
        // Only orders with a ware are shown; an order without one prints nothing.
        ShippingOrders.Order order = ShippingOrders.get(level)
                .current(level, player.getUUID(), level.getGameTime());
        if (order != null && order.ware() != null) {
            player.displayClientMessage(orderLine(level, order), false);
            if (order.hasWish()) {
                player.displayClientMessage(wishLine(order), false);
            }
        }
    }

    /** The order as one line: weight, ware, minimum grade, percentage, deadline. */
    public static Component orderLine(ServerLevel level, ShippingOrders.Order order) {
        return Component.translatable(
                "message.streettrade.dispatch.order",
                Shipping.grams(order.grams()),
                order.ware().displayName(),
                order.minGrade() > 0
                        ? Grade.name(order.minGrade())
                        : Component.translatable("message.streettrade.dispatch.any_grade"),
                order.percent(),
                CalendarBridgeDate.of(level, order.until()));
    }

    /** The order's wish: strength range and favourite ingredient, if any. */
    public static Component wishLine(ShippingOrders.Order order) {
        ResourceLocation fav = order.favourite();
        return Component.translatable(
                "message.streettrade.dispatch.wish",
                MixTrade.wish(order.strMin(), order.strMax(), fav == null ? List.of() : List.of(fav)));
    }

    /** Formats a game time as a calendar date. */
    static final class CalendarBridgeDate {
        static Component of(ServerLevel level, long gameTime) {
            return CalendarBridge.date(level, gameTime);
        }
    }

    // --- ownership ------------------------------------------------------------------------

    /** Claims an unowned box for the player; refuses anyone but the owner. */
    private static boolean claim(DispatchBoxBlockEntity box, Player player) {
        // First user of an unowned box becomes its owner; the owner passes and gets true.
        if (box.owner() == null) {
            box.setOwner(player.getUUID());
        } else if (!box.ownedBy(player.getUUID())) {
            Shipping.say(player, "message.streettrade.dispatch.not_yours");
            return false;
        }
        return true;
    }
}
