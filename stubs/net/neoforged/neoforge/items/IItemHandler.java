// Stand-in for NeoForge's IItemHandler, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen through numbered slots. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Inserts the stack; returns what did not fit. Simulate changes nothing. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount from the slot; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
