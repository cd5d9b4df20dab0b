package com.obnerel.streettrade.laundering;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.money.api.TransactionResult;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.trade.DailyLimits;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The shell company block. The machine IO is `MachineView`'s job; this class handles
 * settlement on contact, placement and ownership, the drop-on-break, and the owner-only
 * breaking rule.
 */
public class ShellCompanyBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {
	public static final MapCodec<ShellCompanyBlock> CODEC = simpleCodec(ShellCompanyBlock::new);

	public ShellCompanyBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Without a placer the block faces north.
		registerDefaultState(getStateDefinition().any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The front faces the placer, opposite to the direction they are looking.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new ShellCompanyBlockEntity(pos, state);
	}

	/** On the server, books the clean money by itself every autoBookTicks while that is switched on. */
	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		if (level.isClientSide || type != ModBlockEntities.SHELL_COMPANY.get()) return null;
		return (lvl, pos, st, be) -> {
			if (Config.SHELL_AUTO_BOOK.get() && lvl.getGameTime() % Config.SHELL_AUTO_BOOK_TICKS.get() == 0)
				((ShellCompanyBlockEntity) be).autoBook((ServerLevel) lvl);
		};
	}

	@Nullable
	@Override
	public MachineView machineView(ServerLevel level, BlockPos pos) {
		// Null when no shell company block entity sits at this position.
		return level.getBlockEntity(pos) instanceof ShellCompanyBlockEntity c ? new ShellCompanyView(c, level) : null;
	}

	/** Rent the front company to the placer and register it as their firm. */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
							ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		// Only server-side player placements take ownership. Any other placement stays unowned
		// until the first right-click claims it.
		if (level.isClientSide || !(placer instanceof Player player)
				|| !(level.getBlockEntity(pos) instanceof ShellCompanyBlockEntity c)) {
			return;
		}
		c.setUp(player.getUUID(), level.getRandom());
		if (level instanceof ServerLevel server) {
			c.register(server);
		}
	}

	/** Only the owner can break the company; everyone else makes no progress. */
	@Override
	protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
		// ownedBy is true while there is no owner, so an unclaimed company breaks at normal speed
		// for anyone.
		if (level.getBlockEntity(pos) instanceof ShellCompanyBlockEntity c && !c.ownedBy(player.getUUID())) {
			return 0f;
		}
		return super.getDestroyProgress(state, player, level, pos);
	}

	/**
	 * The break path: free the owner's firm slot, then drop the till as dirty cash and the
	 * unpaid clean cents as cash.
	 */
	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Runs only when the block is really replaced, not when its own state changes, so a facing
		// change never empties the till.
		if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ShellCompanyBlockEntity c) {
			if (level instanceof ServerLevel server) {
				// The firm slot is freed before the money drops.
				DailyLimits.get(server).removeFirm(server, pos);
			}
			// The till and the clean cents are read before super.onRemove, which removes the block
			// entity.
			long dirty = c.takeTill();
			long clean = c.takeClean();
			// An empty till skips the conversion and drops nothing.
			for (ItemStack stack : dirty > 0 ? MoneyAPI.dirtyCash(dirty) : java.util.List.<ItemStack>of()) {
				Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
			}
			for (ItemStack stack : clean > 0 ? MoneyAPI.cash(clean) : java.util.List.<ItemStack>of()) {
				Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
			}
		}
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	/**
	 * Right-click: claims an unclaimed company, pays out the clean cents, takes in the dirty
	 * cash carried and reports the status.
	 */
	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
											   BlockHitResult hit) {
		// The client only reports success. All money moves happen on the server.
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}
		if (!(level instanceof ServerLevel server)
				|| !(level.getBlockEntity(pos) instanceof ShellCompanyBlockEntity c)
				|| !claim(server, c, player)) {
			// A refused claim has already told the stranger why.
			return InteractionResult.CONSUME;
		}
		// Book close first, then the fresh cash in at what room is left.
		long booked = book(server, c, player);
		long paidIn = payIn(server, c, player);
		if (booked > 0 || paidIn > 0) {
			level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8f, 1.0f);
		}
		report(c, player);
		return InteractionResult.CONSUME;
	}

	/** Claim an unclaimed company (existing shells too); strangers get the not-yours line. */
	static boolean claim(ServerLevel level, ShellCompanyBlockEntity c, Player player) {
		if (c.owner() == null) {
			c.setUp(player.getUUID(), level.getRandom());
			c.register(level);
			return true;
		}
		if (!c.ownedBy(player.getUUID())) {
			say(player, "message.streettrade.shell_company.not_yours");
			return false;
		}
		return true;
	}

	/** Settle what can be washed and pay the clean cents out to the player. */
	public static long book(ServerLevel level, ShellCompanyBlockEntity c, Player player) {
		c.settle(level, level.getGameTime());
		long clean = c.takeClean();
		if (clean > 0) {
			MoneyAPI.pay(player, clean);
		}
		return clean;
	}

	/** Take the dirty cash carried — up to the room left — into the till. */
	public static long payIn(ServerLevel level, ShellCompanyBlockEntity c, Player player) {
		long now = level.getGameTime();
		c.settle(level, now); // room is measured after settling
		// Nothing is taken when the player carries no dirty cash or the till is full.
		long want = Math.min(MoneyAPI.dirtyCashCarried(player), c.room());
		if (want <= 0) {
			return 0;
		}
		// Whatever the till doesn't keep goes back to the player.
		long taken = MoneyAPI.takeDirtyCash(player, want);
		// fill may keep less than was taken. For example, with 5000 taken and 3000 of room, 2000
		// goes back to the inventory or is dropped at the player's feet.
		long kept = c.fill(taken, now);
		if (kept < taken) {
			for (ItemStack stack : MoneyAPI.dirtyCash(taken - kept)) {
				if (!player.getInventory().add(stack)) {
					player.drop(stack, false);
				}
			}
		}
		return kept;
	}

	/** Buy the next tier; refused at the top tier or when the player can't pay. */
	public static boolean upgrade(ServerLevel level, ShellCompanyBlockEntity c, Player player) {
		long dollars = ShellCompanyBlockEntity.upgradeDollars(c.tier());
		// A negative price from upgradeDollars means the company is at the top tier.
		if (dollars < 0) {
			say(player, "message.streettrade.shell_company.top");
			return false;
		}
		// The till settles first at the OLD tier, so the upgrade never applies retroactively.
		c.settle(level, level.getGameTime());
		// Prices are configured in dollars, so 250 becomes 25000 cents. A zero price skips the
		// charge entirely.
		long cents = dollars * 100;
		if (cents > 0) {
			TransactionResult paid = MoneyAPI.charge(player, cents);
			if (!paid.success()) {
				player.displayClientMessage(Component.translatable(
						"message.streettrade.shell_company.no_money", MoneyAPI.format(cents)), true);
				return false;
			}
		}
		// Money is charged before the tier rises, so a failed charge leaves the tier unchanged.
		c.setTier(c.tier() + 1);
		// Re-registering lets the daily limits see the new tier.
		c.register(level);
		player.displayClientMessage(Component.translatable(
				"message.streettrade.shell_company.upgraded", c.tier(), MoneyAPI.format(c.dailyCents())), false);
		level.playSound(null, c.getBlockPos(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
				SoundSource.BLOCKS, 0.8f, 1.0f);
		return true;
	}

	static void report(ShellCompanyBlockEntity c, Player player) {
		player.displayClientMessage(Component.translatable(
				"message.streettrade.shell_company.status", c.tier(), c.cut(), MoneyAPI.format(c.till()),
				MoneyAPI.format(c.dailyCents())), false);
	}

	static void say(Player player, String key) {
		// Passing true shows the message on the action bar.
		player.displayClientMessage(Component.translatable(key), true);
	}
}
