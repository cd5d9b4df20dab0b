/*
 * Keeps one shop block's state and saves it with the block: an owner and setup time, a till
 * counted in cents, six shelf slots of single items, and a courier flag with its cargo and the
 * fields of one open run. Coin enters the till through fill and leaves through settle, which draws
 * at most the daily take per elapsed day since the last settlement. Shelf goods pass through
 * fitsShelf, so every slot holds one item or nothing, while cargo goes through addCapped so no
 * stack exceeds its max size. Every mutator calls setChanged so the change is saved, and
 * saveAdditional and loadAdditional round-trip every field.
 */
package com.obnerel.streettrade.cover;

import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A cover shop: a till that is drawn down a daily amount at a time, a small
 * shelf of single items, and an optional courier with its cargo and run.
 */
public class CoverShopBlockEntity extends BlockEntity {

    /** How much the till can hold, in multiples of its daily take — a week. */
    public static final int TILL_DAYS = 7;

    /** Number of slots on the shelf. */
    public static final int SHELF = 6;

    /**
     * One in-game day in ticks; settle divides elapsed game time by this to get a count of days,
     * which may be fractional.
     */
    private static final long DAY = 24000L;

    /** Who set this shop up; null until it is set up. */
    @Nullable
    private UUID owner;
    /** Takings not yet drawn off. */
    private long till;
    /** Game time up to which the till has already been settled. */
    private long since;
    /** When the shop was set up, in game time. {@link Long#MAX_VALUE} when
     *  unknown. */
    private long placedAt = Long.MAX_VALUE;
    /** The goods laid out — stacks of one. */
    private final NonNullList<ItemStack> shelf = NonNullList.withSize(SHELF, ItemStack.EMPTY);
    /** True once a courier has been hired. */
    private boolean courierHired;
    /** Goods the courier is carrying. */
    private final List<ItemStack> cargo = new ArrayList<>();
    // The open run, if any — all zeros ({@link #away} false) when idle.
    private long tripBack;
    /**
     * Set only by startTrip and zeroed by endTrip; away() looks at tripBack alone, so a run
     * started with back of 0 or less counts as idle and its fields are not saved.
     */
    private long tripDue;
    private boolean tripCaught;
    private int tripGrams;
    /** Destination of the open run. */
    private long tripDestination;

    public CoverShopBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COVER_SHOP.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /**
     * Overwrites any earlier owner and setup time without checking for them.
     */
    public void setUp(UUID owner, long now) {
        this.owner = owner;
        this.placedAt = now;
        setChanged();
    }

    /** When the shop was set up, in game time. {@link Long#MAX_VALUE} when
     *  unknown. */
    public long placedAt() {
        return placedAt;
    }

    public long till() {
        return till;
    }

    /** How much more the till can take before it is full, in cents. */
    public long room(long dailyCents) {
        // Capacity is seven days of takings: with dailyCents 1000 and till 5000, room is 7000 -
        // 5000 = 2000; a till already above capacity, for example after the daily rate drops,
        // gives 0 rather than a negative.
        return Math.max(0, dailyCents * TILL_DAYS - till);
    }

    /**
     * Draws the till down by up to its daily take per day elapsed since the
     * last settlement. Returns the cents drawn.
     */
    public long settle(long now, long dailyCents) {
        // An empty till moves the settlement clock to now, so days spent empty never count toward
        // a later draw.
        if (till <= 0) {
            since = now;
            return 0;
        }
        long elapsed = Math.max(0, now - since);
        // Elapsed days can be fractional: with dailyCents 1000 and 12000 ticks elapsed, capacity
        // is floor(1000 * 0.5) = 500 cents.
        long capacity = (long) Math.floor(dailyCents * (elapsed / (double) DAY));
        long washed = Math.min(till, capacity);
        // since moves only when something is drawn, so short calls whose capacity floors to 0 keep
        // building up elapsed time instead of losing it; when till is smaller than capacity, the
        // unused capacity is not carried over.
        if (washed > 0) {
            till -= washed;
            since = now;
            setChanged();
        }
        return washed;
    }

    /** Take coin into the till. */
    public void fill(long cents, long now) {
        // Zero and negative amounts are ignored, so fill can only raise the till.
        if (cents <= 0) {
            return;
        }
        // Filling an empty till starts the settlement clock now, matching the reset in settle.
        if (till <= 0) {
            since = now;
        }
        till += cents;
        setChanged();
    }

    /**
     * Whether this stack can go on the shelf: a single item that isn't
     * contraband.
     */
    public static boolean fitsShelf(ItemStack piece) {
        // The count must be exactly one, so a stack of two is refused and not split.
        return !piece.isEmpty() && !piece.is(ModTags.CONTRABAND) && piece.getCount() == 1;
    }

    public int shelfFilled() {
        int n = 0;
        for (ItemStack stack : shelf) {
            if (!stack.isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /** The stacks on the shelf — copies, so the caller can't reach into it. */
    public java.util.List<ItemStack> shelfGoods() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        for (ItemStack s : shelf) {
            if (!s.isEmpty()) {
                // Copies are returned, so changing them leaves the shelf as it was.
                out.add(s.copy());
            }
        }
        return out;
    }

    /** Lay a piece out; false if there's no room, or it doesn't fit the shelf. */
    public boolean shelfPut(ItemStack piece) {
        // The first empty slot from the left gets a copy, so the caller still holds the passed
        // piece and must remove it from its own inventory.
        if (!fitsShelf(piece)) {
            return false;
        }
        for (int i = 0; i < SHELF; i++) {
            if (shelf.get(i).isEmpty()) {
                shelf.set(i, piece.copy());
                setChanged();
                return true;
            }
        }
        return false;
    }

    /** Takes the first matching stack off the shelf; empty if there is none. */
    public ItemStack shelfTake(ItemStack like) {
        if (like.isEmpty()) {
            return ItemStack.EMPTY;
        }
        for (int i = 0; i < SHELF; i++) {
            ItemStack stack = shelf.get(i);
            // Matches on item and components only; the count is not compared.
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, like)) {
                shelf.set(i, ItemStack.EMPTY);
                setChanged();
                // Returns the stored stack itself, which is safe to hand out because its slot no
                // longer refers to it.
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Takes the stack in the last filled slot off the shelf; empty if the
     *  shelf is. */
    public ItemStack shelfTakeLast() {
        // Scans from the highest slot down, so pieces come off in the reverse of the order
        // shelfPut fills slots.
        for (int i = SHELF - 1; i >= 0; i--) {
            if (!shelf.get(i).isEmpty()) {
                ItemStack stack = shelf.get(i);
                shelf.set(i, ItemStack.EMPTY);
                setChanged();
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    public boolean courierHired() {
        return courierHired;
    }

    public void hireCourier() {
        this.courierHired = true;
        setChanged();
    }

    public List<ItemStack> cargo() {
        // Returns the live list; changes made through it do not call setChanged.
        return cargo;
    }

    public int cargoGrams() {
        int g = 0;
        for (ItemStack stack : cargo) {
            // For example, three items at 5 grams each and two at 10 give 15 + 20 = 35.
            g += stack.getCount() * Product.gramsPerItem(stack);
        }
        return g;
    }

    public void addCargo(ItemStack stack) {
        addCapped(cargo, stack);
        setChanged();
    }

    /** Add a stack to a list, topping up matching stacks and splitting the
     *  rest so no stack exceeds its max size. */
    static void addCapped(List<ItemStack> list, ItemStack stack) {
        // Example with max 64: if the list holds 60 of the same item and 10 are added, the
        // existing stack grows to 64 and a new stack of 6 is appended. The passed stack itself is
        // never changed.
        int left = stack.getCount();
        // The floor of 1 keeps the split loop below moving forward even if an item reports a max
        // size of 0.
        int max = Math.max(1, stack.getMaxStackSize());
        for (ItemStack have : list) {
            if (left <= 0) break;
            if (ItemStack.isSameItemSameComponents(have, stack)) {
                int n = Math.min(left, max - have.getCount());
                if (n > 0) { have.grow(n); left -= n; }
            }
        }
        while (left > 0) {
            int n = Math.min(left, max);
            // A fresh copy is added, so the list never shares an instance with the caller's stack.
            list.add(stack.copyWithCount(n));
            left -= n;
        }
    }

    /** Drops empty stacks from the cargo. */
    public void clearEmptyCargo() {
        // Needed after callers shrink cargo stacks in place, since stacks reduced to zero stay in
        // the list until this runs.
        cargo.removeIf(ItemStack::isEmpty);
        setChanged();
    }

    public boolean away() {
        return tripBack > 0;
    }

    public long tripBack() {
        return tripBack;
    }

    public long tripDue() {
        return tripDue;
    }

    public boolean tripCaught() {
        return tripCaught;
    }

    public int tripGrams() {
        return tripGrams;
    }

    /** The destination of the open run — 0 when idle. */
    public long tripDestination() {
        return tripDestination;
    }

    /**
     * Nothing is checked, and any run already open is overwritten.
     */
    public void startTrip(long back, long due, boolean caught, int grams, long destination) {
        this.tripBack = back;
        this.tripDue = due;
        this.tripCaught = caught;
        this.tripGrams = grams;
        this.tripDestination = destination;
        setChanged();
    }

    public void endTrip() {
        this.tripBack = 0;
        this.tripDue = 0;
        this.tripCaught = false;
        this.tripGrams = 0;
        this.tripDestination = 0;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putLong("Till", till);
        tag.putLong("Since", since);
        tag.putLong("PlacedAt", placedAt);
        ListTag shelfList = new ListTag();
        for (ItemStack stack : shelf) {
            // Empty slots are written as empty compounds, so each item keeps its slot index when
            // the list is read back by position.
            shelfList.add(stack.isEmpty() ? new CompoundTag() : stack.save(registries));
        }
        tag.put("Shelf", shelfList);
        // Written only when true; a missing key loads as false.
        if (courierHired) {
            tag.putBoolean("Courier", true);
        }
        ListTag cargoList = new ListTag();
        for (ItemStack stack : cargo) {
            // Empty cargo stacks are dropped, so a stack shrunk to zero disappears at save time.
            if (!stack.isEmpty()) {
                cargoList.add(stack.save(registries));
            }
        }
        tag.put("Cargo", cargoList);
        // Run fields are written only while a run is open; on load each missing key reads as 0 or
        // false, which is the idle state.
        if (tripBack > 0) {
            tag.putLong("TripBack", tripBack);
            tag.putLong("TripDue", tripDue);
            tag.putBoolean("TripCaught", tripCaught);
            tag.putInt("TripGrams", tripGrams);
            tag.putLong("TripDestination", tripDestination);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A negative stored till loads as 0.
        till = Math.max(0, tag.getLong("Till"));
        since = tag.getLong("Since");
        // A missing key keeps Long.MAX_VALUE, the marker for an unknown setup time.
        placedAt = tag.contains("PlacedAt") ? tag.getLong("PlacedAt") : Long.MAX_VALUE;
        // Every slot is cleared first, so slots beyond a shorter saved list do not keep items from
        // before the load; at most SHELF entries are read.
        for (int i = 0; i < SHELF; i++) {
            shelf.set(i, ItemStack.EMPTY);
        }
        ListTag shelfList = tag.getList("Shelf", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(SHELF, shelfList.size()); i++) {
            shelf.set(i, ItemStack.parseOptional(registries, shelfList.getCompound(i)));
        }
        courierHired = tag.getBoolean("Courier");
        // Cargo is rebuilt through addCapped, so duplicate saved stacks merge and oversized ones
        // are split on load.
        cargo.clear();
        for (Tag t : tag.getList("Cargo", Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.parseOptional(registries, (CompoundTag) t);
            if (!stack.isEmpty()) {
                addCapped(cargo, stack);
            }
        }
        tripBack = tag.getLong("TripBack");
        tripDue = tag.getLong("TripDue");
        tripCaught = tag.getBoolean("TripCaught");
        tripGrams = tag.getInt("TripGrams");
        tripDestination = tag.getLong("TripDestination");
    }
}
