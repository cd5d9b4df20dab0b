// Stand-in for Minecraft's ShearsDispenseItemBehavior, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

/**
 * Shears in a dispenser: they shear a sheep or beehive in front and wear by one. Nothing in this
 * stand-in can be shorn (no sheep, snow golems or beehives), so the dispense always fails and the
 * shears stay as they are.
 */
public class ShearsDispenseItemBehavior extends OptionalDispenseItemBehavior {

    @Override
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        setSuccess(false);
        return stack;
    }
}
