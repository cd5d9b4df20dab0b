// Stand-in for Minecraft's WrappedGoal, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.goal;

/** A goal with its priority. */
public class WrappedGoal {
    private final int priority;
    private final Goal goal;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public int getPriority() {
        return priority;
    }

    public Goal getGoal() {
        return goal;
    }
}
