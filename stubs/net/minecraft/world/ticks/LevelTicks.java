// Stand-in for Minecraft's LevelTicks, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** The scheduled ticks of a level: (position, thing, due game time, priority) entries. */
public class LevelTicks<T> {

    private record Entry<T>(BlockPos pos, T type, long due, TickPriority priority, long order) {
    }

    private final List<Entry<T>> scheduled = new ArrayList<>();
    private long nextOrder;

    /** Schedules a tick unless the same one is already waiting. */
    public void schedule(BlockPos pos, T type, long dueGameTime) {
        schedule(pos, type, dueGameTime, TickPriority.NORMAL);
    }

    /** Schedules a tick with a priority unless the same one is already waiting. */
    public void schedule(BlockPos pos, T type, long dueGameTime, TickPriority priority) {
        if (!hasScheduledTick(pos, type)) {
            scheduled.add(new Entry<>(pos.immutable(), type, dueGameTime, priority, nextOrder++));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Entry<T> e : scheduled) {
            if (e.pos().equals(pos) && e.type() == type) return true;
        }
        return false;
    }

    /**
     * Removes and hands over every tick due at or before the game time: earliest due first, then
     * by priority, then in schedule order.
     */
    public void runDue(long gameTime, BiConsumer<BlockPos, T> runner) {
        List<Entry<T>> due = new ArrayList<>();
        for (Iterator<Entry<T>> it = scheduled.iterator(); it.hasNext(); ) {
            Entry<T> e = it.next();
            if (e.due() <= gameTime) {
                due.add(e);
                it.remove();
            }
        }
        due.sort(Comparator.comparingLong((Entry<T> e) -> e.due())
                .thenComparingInt(e -> e.priority().getValue()).thenComparingLong(e -> e.order()));
        for (Entry<T> e : due) runner.accept(e.pos(), e.type());
    }

    /** Forgets every waiting tick inside the box (both corners included). */
    public void clearArea(BlockPos from, BlockPos to) {
        scheduled.removeIf(e -> e.pos().getX() >= Math.min(from.getX(), to.getX()) && e.pos().getX() <= Math.max(from.getX(), to.getX())
                && e.pos().getY() >= Math.min(from.getY(), to.getY()) && e.pos().getY() <= Math.max(from.getY(), to.getY())
                && e.pos().getZ() >= Math.min(from.getZ(), to.getZ()) && e.pos().getZ() <= Math.max(from.getZ(), to.getZ()));
    }

    public int count() {
        return scheduled.size();
    }
}
