/*
 * Adapts a dry room block entity to the shared machine HUD interface: one bud input field and two
 * output fields, dried buds and trim, whose stacks are rebuilt from the room's counts at the given
 * game time rather than stored. Inserted buds go to the room with drying and cure durations taken
 * from the block, takes drain every grade at once and split into stacks, and the single button
 * toggles the room's hold flag. Players get action-bar messages and sounds at the room's position.
 */
package com.obnerel.streettrade.dryroom;

import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The {@link MachineView} over a {@link DryRoomBlockEntity}: every stack the HUD draws is read
 * from the block entity on demand ({@link #shown}).
 */
public record DryRoomView(DryRoomBlockEntity room, ServerLevel level, BlockPos pos) implements MachineView {

    @Override
    public boolean alive() {
        return MachineView.alive(room);
    }

    @Override
    public String name() {
        return "dry_room";
    }

    @Override
    public List<Field> fields() {
        // The order of these fields fixes the indexes that shown and take use: 0 input, 1 dried
        // buds, 2 trim.
        List<Field> out = new ArrayList<>();
        out.add(new Field(Kind.INPUT, new ItemStack(ModItems.WEED_BUD.get())));
        out.add(new Field(Kind.OUTPUT, ItemStack.EMPTY)); // dried buds
        out.add(new Field(Kind.OUTPUT, ItemStack.EMPTY)); // trim
        return out;
    }

    @Override
    public ItemStack shown(int field, long now) {
        if (field == 0) {
            int busy = room.busyCount(now);
            // One stack shows every bud still in progress; unlike the trim stack, this count is
            // not clamped to 64.
            return busy > 0 ? new ItemStack(ModItems.WEED_BUD.get(), busy) : ItemStack.EMPTY;
        }
        if (field == 1) {
            // A negative grade means nothing is ready; otherwise only that grade's ready count is
            // shown, so other grades ready at the same time do not appear in this stack.
            int grade = room.firstReadyGrade(now);
            return grade < 0
                    ? ItemStack.EMPTY
                    : Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), room.readyCount(now, grade)), grade);
        }
        // Any index other than 0 or 1 lands here; the clamp to 64 affects only the displayed
        // stack, not what take later returns.
        int top = room.topTrimGrade();
        return top < 0
                ? ItemStack.EMPTY
                : Grade.with(new ItemStack(ModItems.WEED_TRIM.get(), Math.min(64, room.trimCount(top))), top);
    }

    @Override
    public int insert(ItemStack stack, ServerPlayer player) {
        if (!stack.is(ModItems.WEED_BUD.get())) {
            return 0;
        }
        if (!room.formed()) {
            say(player, "message.streettrade.dry_room.not_formed");
            return 0;
        }
        // The result is how many buds the room accepted, so 0 is read as full.
        int in = room.insert(stack.getCount(), Grade.of(stack), level.getGameTime(),
                DryRoomBlock.dryingTicks(level), DryRoomBlock.cureTicks());
        if (in == 0) {
            say(player, "message.streettrade.dry_room.full");
        } else {
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.BLOCKS, 0.8F, 0.8F);
        }
        return in;
    }

    @Override
    public List<ItemStack> take(int field, ServerPlayer player) {
        long now = level.getGameTime();
        List<ItemStack> out = new ArrayList<>();
        if (field == 1) {
            // The returned array is indexed by grade, which is what byGrade walks.
            out.addAll(byGrade(ModItems.DRIED_WEED_BUD.get(), room.takeReady(now, Integer.MAX_VALUE, -1)));
        } else if (field == 2) {
            out.addAll(byGrade(ModItems.WEED_TRIM.get(), room.takeTrimGraded(Integer.MAX_VALUE, -1)));
        }
        if (!out.isEmpty()) {
            level.playSound(null, pos, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.BLOCKS, 0.8F, 1.0F);
        } else if (field == 0 && room.busyCount(now) > 0) {
            say(player, "message.streettrade.dry_room.not_ready",
                    Math.max(1L, StationBlock.minutes(room.ticksUntilNextReady(now))));
        }
        return out;
    }

    @Override
    public MachineStatus status(long now) {
        if (!room.formed()) {
            return MachineStatus.NOT_FORMED;
        }
        // Ready output outranks every running state, so the status stays OUTPUT_FULL until it is
        // collected.
        if (room.readyCount(now) > 0) {
            return MachineStatus.OUTPUT_FULL;
        }
        int busy = room.busyCount(now);
        if (busy == 0) {
            return MachineStatus.WAITING;
        }
        // CURING only when every busy bud is curing; any mix counts as RUNNING.
        return room.curingCount(now) == busy ? MachineStatus.CURING : MachineStatus.RUNNING;
    }

    @Override
    public int progress(long now) {
        return room.formed() ? room.progress(now) : 0;
    }

    @Override
    public int minutes(long now) {
        long ticks = room.ticksUntilNextReady(now);
        // A positive wait is shown as at least 1 minute, so a few ticks left never reads as 0.
        return ticks <= 0 ? 0 : (int) Math.max(1L, StationBlock.minutes(ticks));
    }

    @Override
    public int buttons() {
        return 1;
    }

    @Override
    public void press(int button, ServerPlayer player) {
        if (button != 0) {
            return;
        }
        // Hold is read back after the toggle so the message and pitch reflect the new state: 0.7
        // when on, 0.6 when off.
        room.setHold(!room.hold());
        say(player, room.hold() ? "message.streettrade.dry_room.hold_on" : "message.streettrade.dry_room.hold_off");
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5F, room.hold() ? 0.7F : 0.6F);
    }

    /** Splits a per-grade count array into grade-stamped stacks of at most 64, highest grade first. */
    private static List<ItemStack> byGrade(Item item, int[] counts) {
        List<ItemStack> out = new ArrayList<>();
        // counts needs an entry for every grade up to Grade.TOP; for example, 130 of one grade
        // becomes stacks of 64, 64 and 2.
        for (int g = Grade.TOP; g >= 0; g--) {
            for (int left = counts[g]; left > 0; ) {
                int n = Math.min(64, left);
                out.add(Grade.with(new ItemStack(item, n), g));
                left -= n;
            }
        }
        return out;
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        // Passing true shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable(key, args), true);
    }
}
