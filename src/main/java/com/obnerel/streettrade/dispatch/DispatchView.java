package com.obnerel.streettrade.dispatch;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.trade.Product;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * The dispatch box as a machine view with three fields: the loaded goods (newest lot shown),
 * the current order (display only) and the cash waiting in the box.
 *
 * <p>Two buttons: 0 sends the load off freely, 1 delivers it against the current order.</p>
 */
public record DispatchView(DispatchBoxBlockEntity box, ServerLevel level) implements MachineView {

    /** Info kind: loaded weight in hectogrammes. */
    public static final int INFO_LOADED = 3;

    @Override
    public boolean alive() {
        return MachineView.alive(box);
    }

    @Override
    public String name() {
        return "dispatch_box";
    }

    @Override
    public List<Field> fields() {
        return List.of(
                new Field(Kind.INPUT, new ItemStack(ModItems.EMPTY_BAG.get())), // loaded goods
                new Field(Kind.INPUT, ItemStack.EMPTY),                         // the order: display only
                new Field(Kind.OUTPUT, ItemStack.EMPTY));                       // the cash
    }

    @Override
    public ItemStack shown(int field, long now) {
        switch (field) {
            case 0 -> {
                List<DispatchBoxBlockEntity.Lot> lots = box.lots();
                if (lots.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                DispatchBoxBlockEntity.Lot top = lots.get(lots.size() - 1); // newest lot
                // The count is clamped to 1..99 for display only; e.g. a lot of 250 shows 99.
                return top.piece().copyWithCount((int) Math.max(1, Math.min(99, top.count())));
            }
            case 1 -> {
                if (box.owner() == null) {
                    return ItemStack.EMPTY;
                }
                ShippingOrders.Order order = ShippingOrders.get(level).peek(box.owner());
                // Only an open order whose deadline hasn't passed is shown.
                Product ware = order != null && order.open() && now <= order.until() ? order.ware() : null;
                if (ware == null) {
                    return ItemStack.EMPTY;
                }
                ItemStack out = new ItemStack(ware.soldItem()); // picture only, named after the order
                out.set(DataComponents.CUSTOM_NAME, DispatchBoxBlock.orderLine(level, order));
                return out;
            }
            case 2 -> {
                // Shows the first dirty-cash stack the waiting cash would pay out as.
                if (box.cash() <= 0) {
                    return ItemStack.EMPTY;
                }
                List<ItemStack> notes = MoneyAPI.dirtyCash(box.cash());
                // Only the first stack is shown even if the cash pays out as several.
                return notes.isEmpty() ? ItemStack.EMPTY : notes.get(0);
            }
            default -> {
                return ItemStack.EMPTY;
            }
        }
    }

    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        // An unowned box passes this check and is then claimed.
        if (!box.ownedBy(player.getUUID())) {
            Shipping.say(player, "message.streettrade.dispatch.not_yours");
            return 0;
        }
        if (box.owner() == null) {
            box.setOwner(player.getUUID());
        }
        // Loading shrinks the copy, not the caller's stack.
        int count = DispatchBoxBlock.load(box, stack.copy(), player); // copy: the caller consumes by the returned count
        if (count > 0) {
            level.playSound(null, box.getBlockPos(),
                    SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.8F, 0.9F);
        }
        return count;
    }

    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        if (!box.ownedBy(player.getUUID())) {
            return List.of();
        }
        if (field == 0) {
            // Only the newest lot comes back, one stack per take.
            ItemStack back = box.takeLast(); // take loaded goods back out
            return back.isEmpty() ? List.of() : List.of(back);
        }
        if (field == 2) {
            // The cash goes over to the courier with the shipments.
            DispatchBoxBlock.handOver(level, box, player, List.of());
        }
        return List.of();
    }

    @Override
    public MachineStatus status(long now) {
        // Shipments already back count as cash waiting even before they are settled.
        if (box.cash() > 0 || hasArrived(now)) {
            return MachineStatus.OUTPUT_FULL; // cash waiting to be collected
        }
        if (!box.shipments().isEmpty()) {
            return MachineStatus.RUNNING;
        }
        return box.lots().isEmpty() ? MachineStatus.WAITING : MachineStatus.READY;
    }

    private boolean hasArrived(long now) {
        for (DispatchBoxBlockEntity.Shipment s : box.shipments()) {
            if (s.back() <= now) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int progress(long now) {
        return -1; // no progress bar
    }

    @Override
    public int minutes(long now) {
        DispatchBoxBlockEntity.Shipment next = box.next();
        // Shipments already due show 0 minutes; the value is capped at 30000.
        return next != null && next.back() > now
                ? (int) Math.min(30_000, StationBlock.minutes(next.back() - now)) : 0;
    }

    @Override
    public int info() {
        // E.g. 12,345 g shows as 123 hectogrammes; the result is capped at 30000.
        return (int) Math.min(30_000, box.grams() / 100); // hectogrammes, capped
    }

    @Override
    public int infoKind() {
        return INFO_LOADED;
    }

    @Override
    public int buttons() {
        return 2; // 0 and 1 both hand over to the courier (see press)
    }

    @Override
    public void press(int button, ServerPlayer player) {
        if (!box.ownedBy(player.getUUID())) {
            Shipping.say(player, "message.streettrade.dispatch.not_yours");
            return;
        }
        if (box.owner() == null) {
            box.setOwner(player.getUUID());
        }
        // The box is retired and sends nothing itself: both buttons hand over to the courier.
        DispatchBoxBlock.handOver(level, box, player, List.of());
    }
}
