// Stand-in for Minecraft's AbstractContainerMenu, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, synced ints, and the stack on the cursor. Clicks follow the
 * plain inventory rules (pick up, place, swap, shift-move, throw, hotbar swap, collect); nothing
 * is sent over a network.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    /** Records the current slot stacks and data values (the sync itself is a no-op here). */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) lastSlots.set(i, now.copy());
        }
        for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag();
    }

    public void broadcastFullState() {
        // Vanilla sends every slot, the cursor stack and every data value to the client here; this
        // stub only refreshes its recorded copies, just as broadcastChanges does.
        broadcastChanges();
    }

    public void sendAllDataToRemote() {
        broadcastChanges();
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size();
    }

    /** Handles a click on a slot. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Vanilla wraps this call and turns a thrown exception into a crash report naming the menu
        // and the click; in this stub any exception reaches the caller unchanged.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        switch (clickType) {
            case PICKUP -> {
                if (button != 0 && button != 1) return;
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (!carried.isEmpty()) {
                        if (button == 0) {
                            player.drop(carried, true);
                            setCarried(ItemStack.EMPTY);
                        } else {
                            player.drop(carried.split(1), true);
                        }
                    }
                    return;
                }
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack here = slot.getItem();
                ItemStack held = getCarried();
                // Vanilla first lets the clicked or held item take over the click, as bundles do,
                // before these plain rules; this stub skips that step.
                if (here.isEmpty()) {
                    if (!held.isEmpty()) {
                        int n = button == 0 ? held.getCount() : 1;
                        setCarried(slot.safeInsert(held, n));
                    }
                } else if (slot.mayPickup(player)) {
                    if (held.isEmpty()) {
                        int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(t -> {
                            setCarried(t);
                            slot.onTake(player, t);
                        });
                    } else if (slot.mayPlace(held)) {
                        if (ItemStack.isSameItemSameComponents(here, held)) {
                            int n = button == 0 ? held.getCount() : 1;
                            setCarried(slot.safeInsert(held, n));
                        } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                            setCarried(here);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(here, held)) {
                        slot.tryRemove(here.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(t -> {
                            held.grow(t.getCount());
                            slot.onTake(player, t);
                        });
                    }
                }
                slot.setChanged();
            }
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slotId < 0 || !(button >= 0 && button < 9 || button == 40)) return;
                Slot slot = slots.get(slotId);
                ItemStack fromInv = inventory.getItem(button);
                ItemStack here = slot.getItem();
                if (fromInv.isEmpty() && here.isEmpty()) return;
                if (fromInv.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, here);
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, here);
                    }
                } else if (here.isEmpty()) {
                    if (slot.mayPlace(fromInv)) {
                        int max = slot.getMaxStackSize(fromInv);
                        if (fromInv.getCount() > max) slot.setByPlayer(fromInv.split(max));
                        else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(fromInv);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(fromInv)) {
                    int max = slot.getMaxStackSize(fromInv);
                    if (fromInv.getCount() > max) {
                        slot.setByPlayer(fromInv.split(max));
                        slot.onTake(player, here);
                        if (!inventory.add(here)) player.drop(here, true);
                    } else {
                        inventory.setItem(button, here);
                        slot.setByPlayer(fromInv);
                        slot.onTake(player, here);
                    }
                }
            }
            case CLONE -> {
                if (slotId < 0 || !player.hasInfiniteMaterials() || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int n = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0) return;
                Slot clickedSlot = slots.get(slotId);
                ItemStack held = getCarried();
                if (held.isEmpty() || (clickedSlot.hasItem() && clickedSlot.mayPickup(player))) return;
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && held.getCount() < held.getMaxStackSize(); i += step) {
                        Slot s = slots.get(i);
                        if (s.hasItem() && canItemQuickReplace(s, held, true) && s.mayPickup(player)
                                && canTakeItemForPickAll(held, s)) {
                            ItemStack there = s.getItem();
                            if (pass != 0 || there.getCount() != there.getMaxStackSize()) {
                                ItemStack taken = s.safeTake(there.getCount(), held.getMaxStackSize() - held.getCount(), player);
                                held.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
            // Vanilla's server handles the start, add and end stages of a drag and spreads the
            // cursor stack over the dragged slots; this stub leaves slots and cursor untouched for
            // any such click.
            case QUICK_CRAFT -> {
                // drag-splitting is a client gesture; nothing to do without one
            }
        }
    }

    /** Whether a stack may be merged into the slot's stack. */
    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean ignoreSize) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem()))
            return slot.getItem().getCount() + (ignoreSize ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        return empty;
    }

    /**
     * Moves the stack into slots [start, end), first merging with equal stacks, then into empty
     * slots; the stack shrinks by what moved. True when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int total = there.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(there);
                    if (total <= max) {
                        stack.setCount(0);
                        there.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (there.getCount() < max) {
                        stack.shrink(max - there.getCount());
                        there.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    /** Called when the menu closes: the cursor stack goes back to the player. */
    public void removed(Player player) {
        // Vanilla does this only for a server-side player and checks for a disconnect rather than
        // removal; this stub returns the cursor stack for any player.
        if (!carried.isEmpty()) {
            if (player.isAlive() && !player.isRemoved()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            setCarried(ItemStack.EMPTY);
        }
    }

    protected void clearContainer(Player player, Container container) {
        // Vanilla drops these stacks at the player when the player is dead or disconnected; this
        // stub always tries to put them back in the inventory.
        for (int i = 0; i < container.getContainerSize(); i++)
            player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }
}
