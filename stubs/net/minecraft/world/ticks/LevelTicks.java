// Stand-in for Minecraft's LevelTicks, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** The scheduled ticks of a level: (position, thing, due game time) entries. */
public class LevelTicks<T> {

    private record Entry<T>(BlockPos pos, T type, long due) {
    }

    private final List<Entry<T>> scheduled = new ArrayList<>();

    /** Schedules a tick unless the same one is already waiting. */
    public void schedule(BlockPos pos, T type, long dueGameTime) {
        if (!hasScheduledTick(pos, type)) {
            scheduled.add(new Entry<>(pos.immutable(), type, dueGameTime));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (Entry<T> e : scheduled) {
            if (e.pos().equals(pos) && e.type() == type) return true;
        }
        return false;
    }

    /** Removes and hands over every tick due at or before the game time, in schedule order. */
    public void runDue(long gameTime, BiConsumer<BlockPos, T> runner) {
        List<Entry<T>> due = new ArrayList<>();
        for (Iterator<Entry<T>> it = scheduled.iterator(); it.hasNext(); ) {
            Entry<T> e = it.next();
            if (e.due() <= gameTime) {
                due.add(e);
                it.remove();
            }
        }
        for (Entry<T> e : due) runner.accept(e.pos(), e.type());
    }

    public int count() {
        return scheduled.size();
    }
}
