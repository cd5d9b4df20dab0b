// Stand-in for Minecraft's DispenserBlockEntity, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A dispenser's nine slots. */
public class DispenserBlockEntity extends BaseContainerBlockEntity {

    public static final int CONTAINER_SIZE = 9;

    private final NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DISPENSER, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    /** A random non-empty slot, each equally likely, or -1 when all are empty. */
    public int getRandomSlot(net.minecraft.util.RandomSource random) {
        int chosen = -1;
        int seen = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && random.nextInt(++seen) == 0) chosen = i;
        }
        return chosen;
    }

    /** Puts a stack into the first empty slot; returns its slot or -1 when full. */
    public int insertItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                setItem(i, stack);
                return i;
            }
        }
        return -1;
    }
}
