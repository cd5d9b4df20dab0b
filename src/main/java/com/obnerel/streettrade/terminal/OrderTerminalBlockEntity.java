package com.obnerel.streettrade.terminal;

import com.obnerel.streettrade.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The order terminal's state: its owner, the selected offer and the queued
 * deliveries, all saved with the block.
 */
public class OrderTerminalBlockEntity extends BlockEntity {
    @Nullable private UUID owner;

    /**
     * A queued stack and the game time it arrives at. Each delivery is kept as
     * its own entry, never merged with others of the same item.
     */
    public record Delivery(ItemStack stack, long due) {}

    /** Key of the selected supplier. */
    private String supplier = "seeds";

    /** Index of the selected offer in that supplier's catalogue. */
    private int offer;

    private final List<Delivery> deliveries = new ArrayList<>();

    public OrderTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ORDER_TERMINAL.get(), pos, state);
    }

    /** The owner, or null while unclaimed. */
    public @Nullable UUID owner() { return owner; }

    /** An unclaimed terminal counts as owned by anyone. */
    public boolean ownedBy(UUID player) { return owner == null || owner.equals(player); }

    public void setOwner(UUID player) {
        this.owner = player;
        setChanged();
    }

    public String supplier() { return supplier; }

    public int offer() { return offer; }

    /** Record the selected offer. */
    public void select(String supplier, int offer) {
        this.supplier = supplier;
        this.offer = offer;
        setChanged();
    }

    /** The queued deliveries, read-only. */
    public List<Delivery> deliveries() { return Collections.unmodifiableList(deliveries); }

    /** Queue a copy of the stack to arrive at {@code due}; empty stacks are ignored. */
    public void deliver(ItemStack stack, long due) {
        if (!stack.isEmpty()) {
            // A copy is queued so that later changes to the caller's stack cannot alter the
            // delivery.
            deliveries.add(new Delivery(stack.copy(), due));
            setChanged();
        }
    }

    /** Removes every delivery due by {@code now} and returns copies of their stacks. */
    public List<ItemStack> takeArrived(long now) {
        List<ItemStack> out = new ArrayList<>();
        // removeIf keeps the queue order of the remaining deliveries, and returns the arrived ones
        // in queue order.
        deliveries.removeIf(d -> {
            if (d.due() <= now) {
                out.add(d.stack().copy());
                return true;
            }
            return false;
        });
        if (!out.isEmpty()) setChanged();
        return out;
    }

    /**
     * The stack of the first delivery due by {@code now}, without removing it
     * (the queued stack itself, not a copy), or an empty stack.
     */
    public ItemStack firstArrived(long now) {
        for (Delivery d : deliveries) {
            // This returns the queued stack itself. Changing it changes what is later delivered
            // and saved.
            if (d.due() <= now) return d.stack();
        }
        return ItemStack.EMPTY;
    }

    /** The soonest delivery still underway, if any. */
    public @Nullable Delivery next(long now) {
        Delivery next = null;
        for (Delivery d : deliveries) {
            // Ties keep the earlier queued delivery.
            if (d.due() > now && (next == null || d.due() < next.due())) next = d;
        }
        return next;
    }

    /** Whether any delivery is still on its way. */
    public boolean underway(long now) {
        for (Delivery d : deliveries) if (d.due() > now) return true;
        return false;
    }

    /** Empty the queue (copies) — for when the terminal is broken. */
    public List<ItemStack> takeAll() {
        List<ItemStack> out = new ArrayList<>();
        for (Delivery d : deliveries) out.add(d.stack().copy());
        deliveries.clear();
        // Marks the block as changed even when the queue was already empty.
        setChanged();
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("Supplier", supplier);
        tag.putInt("Offer", offer);
        ListTag list = new ListTag();
        for (Delivery d : deliveries) {
            CompoundTag e = new CompoundTag();
            e.put("Item", d.stack().save(registries));
            e.putLong("Due", d.due());
            list.add(e);
        }
        tag.put("Deliveries", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        supplier = tag.contains("Supplier") ? tag.getString("Supplier") : "seeds";
        // A negative saved index is clamped to 0. An index past the catalogue is not checked here;
        // selection falls back later in TerminalTrade.
        offer = Math.max(0, tag.getInt("Offer"));
        deliveries.clear();
        for (Tag t : tag.getList("Deliveries", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack stack = ItemStack.parseOptional(registries, e.getCompound("Item"));
            // Stacks that load as empty, such as items that no longer exist, are dropped from the
            // queue.
            if (!stack.isEmpty()) deliveries.add(new Delivery(stack, e.getLong("Due")));
        }
    }
}
