package com.obnerel.streettrade.terminal;

import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Adapts an {@link OrderTerminalBlockEntity} to the machine UI layer.
 *
 * <p>Two slots (both {@link MachineView.Kind#OUTPUT}, so the player never edits them):
 * <ul>
 *   <li>{@code 0} — <em>selected</em>: the line the controls currently aim at,
 *       named the way {@link TerminalTrade} describes it.</li>
 *   <li>{@code 1} — <em>arrived</em>: the parcel waiting on the pad.</li>
 * </ul>
 *
 * <p>The order-by-number panel holds the buttons:
 * <ul>
 *   <li>{@code 0} — <strong>Line</strong>: step the selection one rung (shift
 *       steps the other way) through the catalogue.</li>
 *   <li>{@code 1} — <strong>Order</strong>: buy the <em>selected</em> line;
 *       shift orders 8 lots instead of one.</li>
 * </ul>
 *
 * <p>{@link #insert} refuses every item: both slots are outputs.
 */
public record OrderTerminalView(OrderTerminalBlockEntity terminal,
                                ServerLevel level) implements MachineView {

    /** {@link #infoKind()} — a price badge. */
    public static final int INFO_PRICE = 5;

    @Override
    public boolean alive() {
        return MachineView.alive(terminal);
    }

    @Override
    public String name() {
        return "order_terminal";
    }

    @Override
    public List<MachineView.Field> fields() {
        return List.of(new MachineView.Field(MachineView.Kind.OUTPUT, ItemStack.EMPTY),
                new MachineView.Field(MachineView.Kind.OUTPUT, ItemStack.EMPTY));
    }

    @Override
    public ItemStack shown(int field, long now) {
        if (field == 0) {
            TerminalTrade.Entry entry = TerminalTrade.selected(terminal);
            ItemStack picture = entry.offer().stack();
            // The listing's own name, so the picture and its card read the same.
            if (terminal.owner() != null) {
                picture.set(DataComponents.CUSTOM_NAME, TerminalTrade.describe(level, terminal.owner(), entry));
            }
            return picture;
        }
        if (field == 1) {
            ItemStack first = terminal.firstArrived(now);
            if (first.isEmpty()) {
                return ItemStack.EMPTY;
            }
            // One stack on display, counting every delivery of the same item
            // that has already come due.
            int count = 0;
            for (OrderTerminalBlockEntity.Delivery d : terminal.deliveries()) {
                // Only parcels already due and stacking with the first one are counted; later or
                // different items stay out of the badge.
                if (d.due() <= now && ItemStack.isSameItemSameComponents(d.stack(), first)) {
                    count += d.stack().getCount();
                }
            }
            // The shown count is clamped to 1..99 so a lone item still shows and large totals stay
            // within a displayable stack; e.g. three due parcels of 40 show 99.
            return first.copyWithCount(Math.max(1, Math.min(99, count)));
        }
        return ItemStack.EMPTY;
    }

    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        // Output pad: nothing goes in.
        return 0;
    }

    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        // Only the arrived slot can be taken from, and only by the owner, which includes anyone
        // while the terminal is unowned.
        if (field != 1 || !terminal.ownedBy(player.getUUID())) {
            return List.of();
        }
        return terminal.takeArrived(level.getGameTime());
    }

    @Override
    public MachineStatus status(long now) {
        // A parcel waiting outranks the clock until it is claimed.
        if (!terminal.firstArrived(now).isEmpty()) {
            return MachineStatus.OUTPUT_FULL;
        }
        return terminal.next(now) != null ? MachineStatus.RUNNING : MachineStatus.READY;
    }

    /** No progress bar. */
    @Override
    public int progress(long now) {
        return -1;
    }

    /** Whole in-game minutes until the soonest delivery comes due, 0 when none does. */
    @Override
    public int minutes(long now) {
        OrderTerminalBlockEntity.Delivery next = terminal.next(now);
        // Capped at 30000 so a far-off due time cannot overflow the int cast.
        return next == null ? 0 : (int) Math.min(30000L, StationBlock.minutes(next.due() - now));
    }

    @Override
    public int info() {
        if (terminal.owner() == null) {
            return -1;
        }
        TerminalTrade.Entry entry = TerminalTrade.selected(terminal);
        // No price is shown for a line the owner could not order right now.
        if (TerminalTrade.check(level, terminal.owner(), entry) != TerminalTrade.Result.NONE) {
            return -1;
        }
        TerminalAccounts ledgers = TerminalAccounts.get(level);
        int lvl = ledgers.level(terminal.owner(), entry.type());
        // The price is rounded up to whole units of a hundred, e.g. 250 shows as 3 and 200 as 2,
        // then capped at 999999.
        return (int) Math.min(999999L, (TerminalTrade.price(entry, lvl) + 99L) / 100L);
    }

    @Override
    public int infoKind() {
        return INFO_PRICE;
    }

    // ---- the order-by-number panel ----

    @Override
    public int buttons() {
        return 2;
    }

    @Override
    public void press(int button, ServerPlayer player) {
        // This check passes for an unowned terminal, so the claim below runs only after it.
        if (!terminal.ownedBy(player.getUUID())) {
            OrderTerminalBlock.say(player, "message.streettrade.terminal.not_yours");
            return;
        }
        // The first player to use an unowned terminal claims it.
        if (terminal.owner() == null) {
            terminal.setOwner(player.getUUID());
        }
        // Runs before either button so even a line step counts as a visit.
        OrderTerminalBlock.welcome(level, terminal, player);

        if (button == 0) {
            // Line — step the aim through the assortment. Not an order, so no chime.
            TerminalTrade.Entry entry = TerminalTrade.step(terminal, player.isShiftKeyDown() ? -1 : 1);
            player.displayClientMessage(TerminalTrade.describe(level, player.getUUID(), entry), true);
        } else if (button == 1) {
            // Shift orders eight lots; the lot limits themselves are checked inside the order
            // call.
            int lots = player.isShiftKeyDown() ? 8 : 1;
            TerminalTrade.Result result = TerminalTrade.order(level, terminal, player, lots);
            OrderTerminalBlock.answer(level, terminal, player, result);
            if (result == TerminalTrade.Result.ORDERED) {
                level.playSound(null, terminal.getBlockPos(), SoundEvents.UI_BUTTON_CLICK.value(),
                        SoundSource.BLOCKS, 0.5F, 1.4F);
            }
        }
    }
}
