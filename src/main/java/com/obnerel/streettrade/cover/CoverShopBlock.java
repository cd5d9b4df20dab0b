package com.obnerel.streettrade.cover;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.laundering.LaundromatRegistry;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The cover shop: a block a player claims, stocks and runs to wash dirty
 * cash at a daily rate backed by the surrounding village.
 *
 * <ul>
 *   <li>empty hand — re-count the village, settle the till, pay in the
 *       dirty cash the player carries and report the status</li>
 *   <li>empty hand, sneaking — courier arrival or dispatch, or take the
 *       last shelf item back</li>
 *   <li>item, main hand — the burner phone hires the courier, courier
 *       goods are loaded as cargo, other single items stock the shelf</li>
 *   <li>the first player to place or touch it owns it; others are
 *       turned away</li>
 * </ul>
 */
public class CoverShopBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<CoverShopBlock> CODEC = simpleCodec(CoverShopBlock::new);
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public CoverShopBlock(Properties properties) {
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
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Front faces the player
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel server
                && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CoverShopBlockEntity shop) {
            setUp(server, pos, shop, player);
        }
    }

    private static void setUp(ServerLevel level, BlockPos pos, CoverShopBlockEntity shop, Player owner) {
        // Stamps the owner and the claim time the registry ranks by
        shop.setUp(owner.getUUID(), level.getGameTime());
        // The registry records the same placedAt the entity stores, so rival checks in both places
        // agree.
        CoverShopRegistry.get(level).register(level, pos, owner.getUUID(), shop.placedAt());
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Only the owner can break a claimed shop
        if (level.getBlockEntity(pos) instanceof CoverShopBlockEntity shop
                && shop.owner() != null
                && !shop.owner().equals(player.getUUID())) {
            // Zero progress means a non-owner can never break the block.
            return 0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // This runs only when the block is replaced by a different block, not on a state change of
        // the same shop.
        if (!state.is(newState.getBlock())) {
            // Breaking the shop drops the till as dirty cash, plus the
            // shelf goods and the cargo
            if (level.getBlockEntity(pos) instanceof CoverShopBlockEntity shop) {
                double x = pos.getX() + 0.5;
                double y = pos.getY() + 0.5;
                double z = pos.getZ() + 0.5;
                // A zero till makes no dirty-cash call.
                if (shop.till() > 0) {
                    for (ItemStack notes : MoneyAPI.dirtyCash(shop.till())) {
                        Containers.dropItemStack(level, x, y, z, notes);
                    }
                }
                for (ItemStack piece : shop.shelfGoods()) {
                    Containers.dropItemStack(level, x, y, z, piece);
                }
                for (ItemStack cargo : shop.cargo()) {
                    // Cargo returns the live list, so each stack is copied before dropping. The
                    // shelf goods are already copies.
                    Containers.dropItemStack(level, x, y, z, cargo.copy());
                }
            }
            // The registry entry is removed on the server even when no block entity is found.
            if (level instanceof ServerLevel server) {
                CoverShopRegistry.get(server).unregister(server, pos);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand use always passes, so one click never acts twice.
        if (stack.isEmpty() || hand != InteractionHand.MAIN_HAND) {
            // Empty hands and the off hand fall through to useWithoutItem
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof CoverShopBlockEntity shop)) {
            return ItemInteractionResult.FAIL;
        }
        // Touching an unowned shop claims it. Someone else's shop takes nothing and changes
        // nothing.
        if (!claim(server, pos, shop, player)) {
            return ItemInteractionResult.CONSUME;
        }
        if (stack.is(ModItems.BURNER_PHONE.get())) {
            hire(shop, stack, player);
        } else if (Courier.carries(stack)) {
            load(shop, stack, player);
        } else if (CoverShopBlockEntity.fitsShelf(stack.copyWithCount(1))) {
            // Only a single item is offered to the shelf, and only one is taken from the hand.
            if (shop.shelfPut(stack.copyWithCount(1))) {
                stack.consume(1, player);
                level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.8f, 1.0f);
                say(player, "message.streettrade.cover.shelf_put", shop.shelfFilled(), CoverShopBlockEntity.SHELF);
            } else {
                say(player, "message.streettrade.cover.shelf_full");
            }
        } else {
            say(player, "message.streettrade.cover.shelf_no");
        }
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof CoverShopBlockEntity shop)) {
            return InteractionResult.FAIL;
        }
        if (!claim(server, pos, shop, player)) {
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown()) {
            // Courier arrival or dispatch, otherwise the shelf back into your hands
            if (shop.away()) {
                // Sneaking with the courier away first tries to bring it back. The time left is
                // reported only if it is not back yet.
                if (!Courier.arrive(server, shop, player)) {
                    player.displayClientMessage(Component.translatable(
                            "message.streettrade.courier.away", Courier.minutesLeft(server, shop)), true);
                }
            } else if (shop.courierHired() && !shop.cargo().isEmpty()) {
                Courier.send(server, pos, shop, player);
            } else {
                ItemStack piece = shop.shelfTakeLast();
                if (piece.isEmpty()) {
                    say(player, "message.streettrade.cover.shelf_empty");
                } else if (!player.addItem(piece)) {
                    player.drop(piece, false);
                }
            }
            return InteractionResult.CONSUME;
        }
        // Re-count the village and settle the till
        Optional<BlockPos> bell = CustomerSpawner.villageBell(server, pos);
        // Outside a village nothing is settled, so the till and its clock stay as they were.
        if (bell.isEmpty()) {
            say(player, "message.streettrade.cover.not_in_village");
            return InteractionResult.CONSUME;
        }
        if (rival(server, pos, shop)) {
            // An older shop or laundromat nearby holds the turf
            say(player, "message.streettrade.cover.rival");
            return InteractionResult.CONSUME;
        }
        int villagers = CustomerSpawner.villagersAround(server, bell.get());
        CoverShopRegistry.get(server).setVillagers(server, pos, villagers);
        long now = level.getGameTime();
        // The rate uses the fresh villager count and the current shelf. A shop that has lost
        // villagers or stock since its last visit washes more slowly from here on.
        long daily = dailyCents(villagers, shop.shelfFilled());
        // Settle runs before fill, so the cash paid in below never counts toward time that passed
        // before it arrived.
        long gross = shop.settle(now, daily);
        // The business keeps its cost share of what was washed
        long net = gross - gross * Config.COVER_COST_PERCENT.get() / 100;
        if (net > 0) {
            MoneyAPI.pay(player, net);
        }
        // Dirty cash the player carries goes into the till, up to its room
        long pocketed = MoneyAPI.dirtyCashCarried(player);
        // Only the amount actually taken is added to the till. The till is capped at its room, so
        // it never holds more than seven days of the current rate.
        long paidIn = MoneyAPI.takeDirtyCash(player, Math.min(pocketed, shop.room(daily)));
        // If the till was empty, fill starts the clock at now. The washing of this cash therefore
        // begins from this visit.
        shop.fill(paidIn, now);
        if (net > 0 || paidIn > 0) {
            level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.6f, 1.2f);
        }
        player.displayClientMessage(Component.translatable(
                "message.streettrade.cover.status",
                MoneyAPI.format(net), MoneyAPI.format(shop.till()), MoneyAPI.format(daily)), false);
        // Courier.arrive is tried first. The away or home report is shown only when it returns
        // false.
        if (shop.courierHired() && !Courier.arrive(server, shop, player)) {
            // The courier reports alongside the till
            if (shop.away()) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.courier.away", Courier.minutesLeft(server, shop)), false);
            } else {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.courier.home",
                        shop.cargoGrams(), Config.COURIER_CAPACITY_GRAMS.get()), false);
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * True if an older cover shop or laundromat is near this shop; the
     * first placed holds the turf.
     */
    public static boolean rival(ServerLevel level, BlockPos pos, CoverShopBlockEntity shop) {
        // The rival rule uses placedAt. An unclaimed shop holds Long.MAX_VALUE, so it is never the
        // older one.
        return CoverShopRegistry.get(level).olderNear(level, pos, shop.placedAt())
                || LaundromatRegistry.get(level).olderNear(level, pos, shop.placedAt());
    }

    /** Claims an unowned shop for the player; false if someone else owns it. */
    private static boolean claim(ServerLevel server, BlockPos pos, CoverShopBlockEntity shop, Player player) {
        if (shop.owner() == null) {
            setUp(server, pos, shop, player);
        } else if (!shop.owner().equals(player.getUUID())) {
            say(player, "message.streettrade.cover.not_yours");
            return false;
        }
        return true;
    }

    private static void hire(CoverShopBlockEntity shop, ItemStack phone, Player player) {
        if (shop.courierHired()) {
            say(player, "message.streettrade.courier.already");
            return;
        }
        // The config dollars are converted to cents in long arithmetic.
        long price = Config.COURIER_HIRE_DOLLARS.get() * 100L;
        // The courier is hired with clean cash
        if (!MoneyAPI.payCash(player, price)) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.courier.no_cash", MoneyAPI.format(price)), true);
            return;
        }
        // The phone is used up only after the payment succeeds.
        phone.consume(1, player);
        shop.hireCourier();
        player.displayClientMessage(Component.translatable("message.streettrade.courier.hired"), false);
    }

    private static void load(CoverShopBlockEntity shop, ItemStack stack, Player player) {
        if (!shop.courierHired()) {
            say(player, "message.streettrade.courier.not_hired");
            return;
        }
        if (shop.away()) {
            say(player, "message.streettrade.courier.busy");
            return;
        }
        int unit = Product.gramsPerItem(stack);
        // Room is the capacity left in grams. Cargo already over capacity makes it negative, and n
        // then stays at or below 0.
        int room = Config.COURIER_CAPACITY_GRAMS.get() - shop.cargoGrams();
        // Only whole items that fit are loaded. With capacity 1000, cargo 400 and unit 250, the
        // room is 600 and 2 items are loaded.
        int n = Math.min(stack.getCount(), room / unit);
        if (n <= 0) {
            say(player, "message.streettrade.courier.full", Config.COURIER_CAPACITY_GRAMS.get());
            return;
        }
        // Cargo is updated before the stack shrinks, so the copy keeps its count of n.
        shop.addCargo(stack.copyWithCount(n));
        stack.consume(n, player);
        player.displayClientMessage(Component.translatable(
                "message.streettrade.courier.loaded",
                n * unit, shop.cargoGrams(), Config.COURIER_CAPACITY_GRAMS.get()), true);
    }

    /**
     * Daily wash rate in cents: villagers times the per-villager rate,
     * raised by a bonus per stocked shelf slot and capped per day.
     */
    public static long dailyCents(int villagers, int shelfFilled) {
        // For example, 10 villagers at 5 dollars each gives a base of 50.
        long base = (long) villagers * Config.COVER_DOLLARS_PER_VILLAGER.get();
        // Each stocked slot adds the bonus percent. With 3 slots at 10%, 50 * 130 / 100 = 65, and
        // the division rounds down.
        long boosted = base * (100 + (long) shelfFilled * Config.COVER_SHELF_BONUS_PERCENT.get()) / 100;
        // The daily cap applies in whole dollars, before the conversion to cents.
        long dollars = Math.min(boosted, Config.COVER_MAX_DAILY_DOLLARS.get());
        // Negative config values clamp to 0. A rate of 65 dollars becomes 6500 cents.
        return Math.max(0, dollars) * 100;
    }

    /**
     * Puts a share of a sale's takings into the till of the first of the
     * player's seated, loaded, non-rival shops within range that has room.
     * Returns the cents put in, 0 if none.
     */
    public static long backRoom(ServerLevel level, Player player, BlockPos sale, long total) {
        int percent = Config.COVER_BACK_SHARE_PERCENT.get();
        if (percent <= 0 || total <= 0) {
            return 0;
        }
        double radius = Config.COVER_BACK_RADIUS.get();
        for (CoverShopRegistry.Shop found : CoverShopRegistry.get(level).ownedBy(level, player.getUUID())) {
            // The villager count stored in the registry is used here, so a shop counts only after
            // an empty-hand visit inside a village.
            if (found.entry().villagers() <= 0) {
                continue; // no village counted for this shop
            }
            // Squared distances are compared, so no square root is needed. The radius is squared
            // to match.
            if (found.pos().distSqr(sale) > radius * radius) {
                continue;
            }
            // Shop state is only read from loaded chunks
            if (!level.isLoaded(found.pos())
                    || !(level.getBlockEntity(found.pos()) instanceof CoverShopBlockEntity shop)) {
                continue;
            }
            // A shop that loses its turf to an older claim takes no share, even though it is owned
            // and loaded.
            if (rival(level, found.pos(), shop)) {
                continue; // an older claim holds this turf
            }
            long daily = dailyCents(found.entry().villagers(), shop.shelfFilled());
            // The share is the percent of the sale, rounded down and limited by the till's room.
            // For example, 5000 cents at 10% gives 500.
            long share = Math.min(total * percent / 100, shop.room(daily));
            // Only the first shop with room receives the share. A full shop passes it on to the
            // next one the registry lists.
            if (share > 0) {
                shop.fill(share, level.getGameTime());
                return share;
            }
        }
        return 0;
    }

    private static void say(Player player, String key, Object... args) {
        // Shown on the action bar
        player.displayClientMessage(Component.translatable(key, args), true);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoverShopBlockEntity(pos, state);
    }
}
