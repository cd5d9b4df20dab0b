// Stand-in for Minecraft's HopperBlockEntity, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A hopper's five slots. Moving items is not done here yet. */
public class HopperBlockEntity extends BaseContainerBlockEntity {

    public static final int MOVE_ITEM_SPEED = 8;
    public static final int HOPPER_CONTAINER_SIZE = 5;

    private final NonNullList<ItemStack> items = NonNullList.withSize(HOPPER_CONTAINER_SIZE, ItemStack.EMPTY);
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    public void setCooldown(int ticks) {
        this.cooldownTime = ticks;
    }

    public boolean isOnCooldown() {
        return cooldownTime > 0;
    }
}
