// Stand-in for Minecraft's DefaultDispenseItemBehavior, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;

/** Drops one item in front of the dispenser; subclasses override {@link #execute}. Sounds and particles are no-ops. */
public class DefaultDispenseItemBehavior implements DispenseItemBehavior {

    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack left = execute(source, stack);
        playSound(source);
        playAnimation(source, source.state().getValue(DispenserBlock.FACING));
        return left;
    }

    /** Drops one item of the stack into the block in front. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        ItemStack one = stack.split(1);
        Block.popResource(source.level(), source.pos().relative(facing), one);
        return stack;
    }

    protected void playSound(BlockSource source) {
    }

    protected void playAnimation(BlockSource source, Direction direction) {
    }
}
