/*
 * Exposes a dry room block entity as a three-slot item handler, so automation can feed fresh buds
 * in and pull dried buds and trim out. The handler keeps no stock of its own. Every call reads or
 * changes the room directly, and the stacks it shows are rebuilt from the room's counts at the
 * current game time. register attaches the handler to the dry room block and to its structure part
 * blocks, which resolve their linked controller first.
 */
package com.obnerel.streettrade.dryroom;

import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Автоматизация сушильни: слот 0 отдаёт готовые сушёные шишки, слот 1 принимает
 * свежие, слот 2 отдаёт обрезки. Стопки не больше 64.
 */
public class DryRoomItemHandler implements IItemHandler {

    /**
     * Fixed slot indices: OUT and TRIM can only be extracted from, and IN can only be inserted
     * into.
     */
    private static final int OUT = 0;
    private static final int IN = 1;
    private static final int TRIM = 2;

    /**
     * This reference is the handler's only state, and each capability lookup builds a new handler,
     * so nothing carries over between lookups.
     */
    private final DryRoomBlockEntity room;

    public DryRoomItemHandler(DryRoomBlockEntity room) {
        this.room = room;
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) ->
                        blockEntity instanceof DryRoomBlockEntity room
                                ? new DryRoomItemHandler(room) : null,
                ModBlocks.DRY_ROOM.get());
        // стенки, рама и остальное оборудование отдают тот же склад
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    // A part that resolves to no controller, or to a controller that is not a dry
                    // room, gets null, so no handler is offered on that block.
                    return StructurePartBlock.linked(level, pos, state) instanceof DryRoomBlockEntity room
                            ? new DryRoomItemHandler(room) : null;
                },
                ModBlocks.DRY_ROOM_WALL.get(), ModBlocks.DRY_ROOM_FRAME.get(),
                ModBlocks.DRY_ROOM_DEHUMIDIFIER.get(), ModBlocks.DRY_ROOM_FAN.get());
    }

    /**
     * Falls back to time 0 when the room has no level, so readiness checks always get a number.
     */
    private long now() {
        Level level = room.getLevel();
        return level == null ? 0L : level.getGameTime();
    }

    @Override
    public int getSlots() {
        return 3;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // удалённая сушильня ничего не показывает
        if (room.isRemoved()) {
            return ItemStack.EMPTY;
        }
        // Only the first ready grade is shown; other ready grades appear once it is emptied. The
        // count is capped to match getSlotLimit, so 150 ready buds show as 64.
        if (slot == OUT) {
            long now = now();
            int grade = room.firstReadyGrade(now);
            if (grade < 0) {
                return ItemStack.EMPTY;
            }
            return Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(),
                    Math.min(64, room.readyCount(now, grade))), grade);
        }
        if (slot == TRIM) {
            // A negative top grade means there is no trim at all.
            int top = room.topTrimGrade();
            return top < 0 ? ItemStack.EMPTY
                    : Grade.with(new ItemStack(ModItems.WEED_TRIM.get(),
                            Math.min(64, room.trimCount(top))), top);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Any rejection returns the caller's own stack, which reports that nothing was accepted.
        if (slot != IN || stack.isEmpty() || !stack.is(ModItems.WEED_BUD.get())
                || room.isRemoved() || !room.formed()) {
            return stack;
        }
        // Partial acceptance, e.g. 40 buds with 25 free spaces accepts 25 and hands back 15.
        int accepted = Math.min(stack.getCount(), room.freeSpace());
        if (accepted == 0) {
            return stack;
        }
        // A simulation only computes the remainder. A real insert records the buds with the
        // current time and the drying and cure durations.
        if (!simulate) {
            room.insert(accepted, Grade.of(stack), now(),
                    DryRoomBlock.dryingTicks(room.getLevel()),
                    DryRoomBlock.cureTicks());
        }
        // Returns a copy so the caller's stack is left unchanged.
        return stack.copyWithCount(stack.getCount() - accepted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || room.isRemoved()) {
            return ItemStack.EMPTY;
        }
        if (slot == TRIM) {
            int top = room.topTrimGrade();
            if (top < 0) {
                return ItemStack.EMPTY;
            }
            // A simulation estimates from trimCount. A real take goes through takeTrimGraded,
            // which returns an array indexed by grade, and only the top grade's entry is read as
            // the amount taken.
            int trim = simulate ? Math.min(amount, room.trimCount(top))
                                : room.takeTrimGraded(amount, top)[top];
            return trim > 0 ? Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), trim), top)
                            : ItemStack.EMPTY;
        }
        if (slot != OUT) {
            return ItemStack.EMPTY;
        }
        long now = now();
        int grade = room.firstReadyGrade(now);
        if (grade < 0) {
            return ItemStack.EMPTY;
        }
        // now is read once, so the grade choice and the count use the same moment; as with trim, a
        // real take reads only the chosen grade's entry of the returned array.
        int n = simulate ? Math.min(amount, room.readyCount(now, grade))
                         : room.takeReady(now, amount, grade)[grade];
        return n > 0 ? Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), n), grade)
                     : ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Every slot, including the output slots, reports 64, the same cap used when building the
        // shown stacks.
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Matches insertItem's slot and item checks, but does not look at whether the room is
        // formed or has space.
        return slot == IN && stack.is(ModItems.WEED_BUD.get());
    }
}
