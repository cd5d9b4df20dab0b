// Stand-in for Minecraft's DispenseItemBehavior, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/** What a dispenser does with a stack; returns the stack left in the slot. */
@FunctionalInterface
public interface DispenseItemBehavior {
    DispenseItemBehavior NOOP = (source, stack) -> stack;

    ItemStack dispense(BlockSource source, ItemStack stack);

    /** Registers the vanilla behaviours the game starts with (here: shears). */
    static void bootStrap() {
        net.minecraft.world.level.block.DispenserBlock.registerBehavior(net.minecraft.world.item.Items.SHEARS,
                new ShearsDispenseItemBehavior());
    }
}
