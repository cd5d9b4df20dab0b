/*
 * Gives dispensers holding shears a coca-picking action, switched by config, while keeping the
 * shears action that was registered before. register() reads the current shears entry, then puts a
 * wrapper in its place. On each dispense the wrapper checks the block in front of the dispenser.
 * It sends a fully grown coca bush to the picking behaviour and anything else to the earlier
 * entry. Picked leaves go into the item handler of the block below the dispenser, and any
 * remainder drops at the bush.
 */
package com.obnerel.streettrade.coca;

import com.obnerel.streettrade.Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.core.dispenser.OptionalDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Letting the dispenser do the harvesting: shears pick the leaves off a fully grown coca
 * bush in front of the dispenser, and the leaves go into an inventory in the block beneath
 * the dispenser. Switched by config; otherwise the previous shears behaviour runs.
 */
public final class CocaDispense {

    private CocaDispense() {}

    /** The block the dispenser faces. */
    private static BlockPos front(BlockSource source) {
        // The position one block away from the dispenser in the direction of its FACING property.
        return source.pos().relative(source.state().getValue(DispenserBlock.FACING));
    }

    public static void register() {
        // This must be read before registerBehavior below replaces the entry. A lookup made
        // afterwards would return the wrapper, and the wrapper would then call itself as its own
        // fallback.
        DispenseItemBehavior fallback = DispenserBlock.DISPENSER_REGISTRY.get(Items.SHEARS);
        DispenseItemBehavior behavior = new OptionalDispenseItemBehavior() {
            @Override
            protected ItemStack execute(BlockSource source, ItemStack stack) {
                BlockPos in = front(source);
                ServerLevel level = source.level();
                BlockPos under = source.pos().below();
                // The boolean result of pick becomes the behaviour's success flag. That flag later
                // gates the shears damage, and OptionalDispenseItemBehavior uses it to choose
                // between the success and failure sound.
                setSuccess(CocaCropBlock.pick(level, in, level.getBlockState(in), leaves -> {
                    // The block under the dispenser collects the leaves, if it has an inventory.
                    IItemHandler inv = level.getCapability(Capabilities.ItemHandler.BLOCK, under, Direction.UP);
                    ItemStack left = leaves;
                    // Each insertItem returns what it could not take. With 5 leaves, if slot 0
                    // accepts 3, the remaining 2 are offered to slot 1, and so on. A null handler
                    // skips the loop, so everything drops.
                    for (int i = 0; inv != null && i < inv.getSlots() && !left.isEmpty(); i++) {
                        left = inv.insertItem(i, left, false);
                    }
                    // Whatever does not fit drops at the bush.
                    if (!left.isEmpty()) Block.popResource(level, in, left);
                }));
                // Shears lose durability only on a successful pick. The break callback sets the
                // count to 0, so broken shears leave the dispenser slot.
                if (isSuccess()) stack.hurtAndBreak(1, level, null, sb -> stack.setCount(0));
                return stack;
            }
        };
        DispenserBlock.registerBehavior(Items.SHEARS, (source, stack) -> {
            BlockState state = source.level().getBlockState(front(source));
            // The config value is read on every dispense, so a change applies without registering
            // again. Bushes that are not yet grown, and all other blocks, go to the earlier
            // behaviour.
            if (Config.DISPENSER_PICKS_COCA.get()
                    && state.getBlock() instanceof CocaCropBlock && state.getValue(CocaCropBlock.AGE) == 3) {
                return behavior.dispense(source, stack);
            }
            // With no earlier shears behaviour, the stack comes back untouched and nothing
            // happens.
            return fallback != null ? fallback.dispense(source, stack) : stack;
        });
    }
}
