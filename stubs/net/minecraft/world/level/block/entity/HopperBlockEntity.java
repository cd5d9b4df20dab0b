// Stand-in for Minecraft's HopperBlockEntity, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.entity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A hopper's five slots and its mover. While enabled and off cooldown it passes one item into the
 * block it faces and takes one item from the block above (through the item-handler capability of
 * either), or picks up item entities lying above it when nothing with an inventory is there; each
 * time something moved it waits {@value #MOVE_ITEM_SPEED} ticks.
 */
public class HopperBlockEntity extends BaseContainerBlockEntity {

    public static final int MOVE_ITEM_SPEED = 8;
    public static final int HOPPER_CONTAINER_SIZE = 5;

    private final NonNullList<ItemStack> items = NonNullList.withSize(HOPPER_CONTAINER_SIZE, ItemStack.EMPTY);
    private int cooldownTime = -1;
    private long tickedGameTime;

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

    /** The game time of the hopper's last tick. */
    public long getLastUpdateTime() {
        return tickedGameTime;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("TransferCooldown", cooldownTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        cooldownTime = tag.getInt("TransferCooldown");
    }

    /** The ticker the hopper block hands out on the server. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        hopper.tickedGameTime = level.getGameTime();
        if (!hopper.isOnCooldown()) {
            hopper.setCooldown(0);
            hopper.tryMoveItems(level, pos, state);
        }
    }

    private void tryMoveItems(Level level, BlockPos pos, BlockState state) {
        if (!state.getValue(HopperBlock.ENABLED)) return;
        boolean moved = false;
        if (!isEmpty()) moved = ejectItems(level, pos, state);
        if (!isFull()) moved |= suckInItems(level, pos);
        if (moved) {
            setCooldown(MOVE_ITEM_SPEED);
            setChanged();
        }
    }

    private boolean isFull() {
        for (ItemStack stack : items) {
            if (stack.isEmpty() || stack.getCount() < Math.min(getMaxStackSize(stack), stack.getMaxStackSize())) return false;
        }
        return true;
    }

    /** Passes one item of the first slot that fits into the block the hopper faces. */
    private boolean ejectItems(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(HopperBlock.FACING);
        BlockPos target = pos.relative(facing);
        IItemHandler into = level.getCapability(Capabilities.ItemHandler.BLOCK, target, facing.getOpposite());
        if (into == null) return false;
        BlockEntity targetBe = level.getBlockEntity(target);
        boolean targetWasEmpty = targetBe instanceof HopperBlockEntity other && other.isEmpty();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            if (insert(into, stack.copyWithCount(1)).isEmpty()) {
                stack.shrink(1);
                if (stack.isEmpty()) items.set(slot, ItemStack.EMPTY);
                if (targetWasEmpty) {
                    HopperBlockEntity other = (HopperBlockEntity) targetBe;
                    other.setCooldown(MOVE_ITEM_SPEED - (other.tickedGameTime >= tickedGameTime ? 1 : 0));
                }
                return true;
            }
        }
        return false;
    }

    /** Takes one item from the inventory above, or picks up item entities lying above. */
    private boolean suckInItems(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        IItemHandler from = level.getCapability(Capabilities.ItemHandler.BLOCK, above, Direction.DOWN);
        if (from != null) {
            IItemHandler self = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
            for (int slot = 0; slot < from.getSlots(); slot++) {
                ItemStack offered = from.extractItem(slot, 1, true);
                if (offered.isEmpty() || !insert(self, offered, true).isEmpty()) continue;
                ItemStack taken = from.extractItem(slot, 1, false);
                if (taken.isEmpty()) continue;
                ItemStack left = insert(self, taken);
                if (!left.isEmpty()) from.insertItem(slot, left, false);
                return true;
            }
            return false;
        }
        if (level.getBlockState(above).blocksMotion()) return false;
        boolean picked = false;
        List<ItemEntity> lying = level.getEntitiesOfClass(ItemEntity.class,
                new AABB(pos.getX(), pos.getY() + 0.6875, pos.getZ(), pos.getX() + 1, pos.getY() + 2, pos.getZ() + 1),
                ItemEntity::isAlive);
        for (ItemEntity entity : lying) picked |= addItem(entity);
        return picked;
    }

    /** Moves as much of an item entity's stack into the hopper as fits; discards it when emptied. */
    public boolean addItem(ItemEntity entity) {
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()) return false;
        ItemStack left = insertHere(stack.copy());
        if (left.getCount() == stack.getCount()) return false;
        if (left.isEmpty()) {
            entity.setItem(ItemStack.EMPTY);
            entity.discard();
        } else {
            entity.setItem(left);
        }
        return true;
    }

    private ItemStack insertHere(ItemStack stack) {
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack here = items.get(slot);
            int limit = Math.min(getMaxStackSize(stack), stack.getMaxStackSize());
            if (here.isEmpty()) {
                int n = Math.min(limit, stack.getCount());
                items.set(slot, stack.split(n));
            } else if (ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < limit) {
                int n = Math.min(limit - here.getCount(), stack.getCount());
                here.grow(n);
                stack.shrink(n);
            }
        }
        setChanged();
        return stack;
    }

    private static ItemStack insert(@Nullable IItemHandler handler, ItemStack stack) {
        return insert(handler, stack, false);
    }

    /** Offers the stack to each slot of the handler in turn; returns what is left. */
    private static ItemStack insert(@Nullable IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null) return stack;
        ItemStack left = stack;
        for (int i = 0; i < handler.getSlots() && !left.isEmpty(); i++) {
            left = handler.insertItem(i, left, simulate);
        }
        return left;
    }
}
