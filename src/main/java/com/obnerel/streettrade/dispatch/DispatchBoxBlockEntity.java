/*
 * Keeps the state of one dispatch dropbox: loose lots, the shipments that are out, and the cash
 * owed from landed ones. Lots with the same item and components merge into one lot. Callers record
 * shipments with ship and settle them with landed, and next tells which one comes back first.
 * Every change calls setChanged, so saveAdditional writes the state and loadAdditional restores
 * it. When a server loads a box that still holds shipments or cash, retire hands both to
 * MessengerTrade.adoptLegacy and clears them, leaving only the lots.
 */
package com.obnerel.streettrade.dispatch;

import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A dispatch dropbox. It holds the lots put in to ship, the shipments
 * that are out, and the cash owed its owner from landed shipments,
 * waiting to be collected.
 */
public class DispatchBoxBlockEntity extends BlockEntity {
    /** Whoever owns the box. Null while unowned. */
    @Nullable
    private UUID owner;

    /** What's loose in the box: one piece and how many of it. */
    public static final class Lot {
        /**
         * Held at a count of one, so the stored piece only records which item it is; the real
         * quantity lives in count, a long that can exceed any stack size.
         */
        private final ItemStack piece;
        private long count;

        Lot(ItemStack piece, long count) {
            this.piece = piece.copyWithCount(1);
            this.count = count;
        }

        public ItemStack piece() {
            return piece;
        }

        public long count() {
            return count;
        }

        /**
         * Weight of the whole lot, e.g. 300 items at 2 g each gives 600 g; the per-item weight
         * comes from Product.gramsPerItem.
         */
        public long grams() {
            return count * Product.gramsPerItem(piece);
        }
    }

    /**
     * A shipment that is out: when it comes back, the cash it brings,
     * the grams it carried and lost, and what happened to it.
     */
    public record Shipment(long back, long due, long grams, long lost, int flags) {
        /**
         * Bit flags ORed together into flags; is tests any one of them, so a shipment can be both
         * intercepted and scammed.
         */
        public static final int INTERCEPTED = 0x1;
        public static final int SCAMMED = 0x2;
        public static final int ORDER = 0x4;

        public boolean is(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * Order matters: takeLast and takeAllLots treat the last entry as the newest, and takeLot
     * addresses lots by index.
     */
    private final List<Lot> lots = new ArrayList<>();
    private final List<Shipment> shipments = new ArrayList<>();
    private long cash;

    public DispatchBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISPATCH_BOX.get(), pos, state);
    }

    protected DispatchBoxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /**
     * An unowned box answers true for every player, so anyone may use it until setOwner is called.
     */
    public boolean ownedBy(UUID player) {
        return owner == null || owner.equals(player);
    }

    // --- lots ---

    public List<Lot> lots() {
        // Returns the live list, not a copy, so changes made through it skip setChanged.
        return lots;
    }

    /**
     * Sums every lot's grams on each call; nothing is cached.
     */
    public long grams() {
        long grams = 0;
        for (Lot lot : lots) {
            grams += lot.grams();
        }
        return grams;
    }

    /** @return false if the box was full. */
    public boolean add(ItemStack stack, long count, int maxLots) {
        // Empty stacks and non-positive counts are a no-op reported as success, not as a full box.
        if (stack.isEmpty() || count <= 0) {
            return true;
        }
        // A matching lot absorbs the count even when the box already holds maxLots lots, so only a
        // new kind of item can be refused.
        for (Lot lot : lots) {
            if (ItemStack.isSameItemSameComponents(lot.piece, stack)) {
                lot.count += count;
                setChanged();
                return true;
            }
        }
        if (lots.size() >= maxLots) {
            return false;
        }
        lots.add(new Lot(stack, count));
        setChanged();
        return true;
    }

    public void remove(Lot lot, long count) {
        // Clamped at zero, so removing more than the lot holds empties it; the removeIf then drops
        // every emptied lot, not only this one.
        lot.count = Math.max(0, lot.count - count);
        lots.removeIf(l -> l.count <= 0);
        setChanged();
    }

    /** Pulls up to one stack of the newest lot out. */
    public ItemStack takeLast() {
        if (lots.isEmpty()) {
            return ItemStack.EMPTY;
        }
        Lot lot = lots.get(lots.size() - 1);
        // Capped at the stack size before the cast, so the long count always fits an int; e.g. 150
        // items with a stack size of 64 yield 64 and leave 86.
        int n = (int) Math.min(lot.count, lot.piece.getMaxStackSize());
        ItemStack out = lot.piece.copyWithCount(n);
        remove(lot, n);
        return out;
    }

    /**
     * Hand back up to {@code max} items of one lot. The count clamps to
     * the lot and then to a real stack.
     */
    public ItemStack takeLot(int index, int max) {
        if (index < 0 || index >= lots.size() || max <= 0) {
            return ItemStack.EMPTY;
        }
        Lot lot = lots.get(index);
        // Three clamps in turn: the lot count, the stack size, then the caller's max; e.g. count
        // 10, stack 64 and max 32 give 10.
        int n = (int) Math.min(Math.min(lot.count, lot.piece.getMaxStackSize()), max);
        ItemStack out = lot.piece.copyWithCount(n);
        remove(lot, n);
        return out;
    }

    // --- shipments ---

    public List<Shipment> shipments() {
        return shipments;
    }

    public void ship(Shipment shipment) {
        shipments.add(shipment);
        setChanged();
    }

    /** The shipment is back. Pockets the due. */
    public void landed(Shipment shipment) {
        // Removal matches by record equality, so of two identical shipments only the first is
        // dropped; a negative due adds nothing to the cash.
        shipments.remove(shipment);
        cash += Math.max(0, shipment.due());
        setChanged();
    }

    /** The next one to come back: soonest-due first, list order on ties. */
    @Nullable
    public Shipment next() {
        Shipment first = null;
        for (Shipment s : shipments) {
            // Strict less-than keeps the earlier entry when back times are equal.
            if (first == null || s.back() < first.back()) {
                first = s;
            }
        }
        return first;
    }

    public long cash() {
        return cash;
    }

    /** Hand the cash over and clear it. */
    public long takeCash() {
        long out = cash;
        cash = 0;
        setChanged();
        return out;
    }

    /** Puts {@code cents} back into the box. */
    public void keepCash(long cents) {
        // Zero and negative amounts are ignored, so this can never lower the balance.
        if (cents > 0) {
            cash += cents;
            setChanged();
        }
    }

    /**
     * The owner whose pending shipments and cash are handed over to the
     * messenger trade when the box retires.
     */
    @Nullable
    protected UUID legacyOwner() {
        return owner;
    }

    /**
     * Returns false and changes nothing when there is no owner or nothing to hand over; lots are
     * never handed over. The list is copied before it is cleared, so the adopted shipments outlive
     * the clear.
     */
    public boolean retire(ServerLevel level) {
        UUID who = legacyOwner();
        if (who == null || shipments.isEmpty() && cash <= 0) {
            return false;
        }
        MessengerTrade.adoptLegacy(level, who, List.copyOf(shipments), cash);
        shipments.clear();
        cash = 0;
        setChanged();
        return true;
    }

    /**
     * Remove up to {@code maxStacks} stacks from the lots, newest first.
     */
    public List<ItemStack> takeAllLots(int maxStacks) {
        List<ItemStack> out = new ArrayList<>();
        // Stops at maxStacks or when the box empties; each pass takes at most one stack of the
        // newest lot, so a big lot yields several stacks in a row.
        while (!lots.isEmpty() && out.size() < maxStacks) {
            ItemStack stack = takeLast();
            if (stack.isEmpty()) {
                break;
            }
            out.add(stack);
        }
        return out;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs later on the server's task queue rather than inside onLoad; the isRemoved check
        // skips a box that was removed before the task runs.
        if (level instanceof ServerLevel server && (!shipments.isEmpty() || cash > 0)) {
            server.getServer().execute(() -> {
                if (!isRemoved()) {
                    retire(server);
                }
            });
        }
    }

    public boolean busy() {
        // True while any of the three stores holds anything.
        return !shipments.isEmpty() || cash > 0 || !lots.isEmpty();
    }

    // --- persistence ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        ListTag lotList = new ListTag();
        for (Lot lot : lots) {
            CompoundTag e = new CompoundTag();
            e.put("Item", lot.piece.save(registries));
            e.putLong("Count", lot.count);
            lotList.add(e);
        }
        tag.put("Lots", lotList);
        ListTag shipList = new ListTag();
        for (Shipment s : shipments) {
            CompoundTag e = new CompoundTag();
            e.putLong("Back", s.back());
            e.putLong("Due", s.due());
            e.putLong("Grams", s.grams());
            e.putLong("Lost", s.lost());
            e.putInt("Flags", s.flags());
            shipList.add(e);
        }
        tag.put("Shipments", shipList);
        tag.putLong("Cash", cash);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each store is replaced rather than merged, so loading the same tag twice leaves one copy
        // of each lot and shipment.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        lots.clear();
        for (Tag t : tag.getList("Lots", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            ItemStack piece = ItemStack.parseOptional(registries, e.getCompound("Item"));
            long count = e.getLong("Count");
            // Entries with an empty or unreadable item, or a non-positive count, are dropped, so
            // no empty lot is restored.
            if (!piece.isEmpty() && count > 0) {
                lots.add(new Lot(piece, count));
            }
        }
        shipments.clear();
        for (Tag t : tag.getList("Shipments", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            // Due here and cash below are clamped at zero on load, matching what landed and
            // keepCash allow.
            shipments.add(new Shipment(e.getLong("Back"), Math.max(0, e.getLong("Due")),
                    e.getLong("Grams"), e.getLong("Lost"), e.getInt("Flags")));
        }
        cash = Math.max(0, tag.getLong("Cash"));
    }
}
