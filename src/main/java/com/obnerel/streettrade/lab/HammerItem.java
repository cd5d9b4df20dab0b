package com.obnerel.streettrade.lab;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A tool that stays in the crafting grid and takes one point of wear per use,
 * breaking once it reaches its maximum damage.
 */
public class HammerItem extends Item {

    public HammerItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean hasCraftingRemainingItem(ItemStack stack) {
        return true;
    }

    @Override
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        // The remainder is always a single hammer, even if the grid slot holds more than one.
        ItemStack remainder = stack.copyWithCount(1);
        int damage = remainder.getDamageValue() + 1;
        // Damage counts up from zero. With a max damage of 64, the 64th use returns EMPTY, so the
        // hammer breaks instead of staying in the grid at full wear.
        if (damage >= remainder.getMaxDamage()) {
            return ItemStack.EMPTY;
        }
        remainder.setDamageValue(damage);
        return remainder;
    }
}
