// Stand-in for Minecraft's PathNavigation, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Path following. No paths are found here: every request fails and the navigation is always done. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return false;
    }

    public boolean moveTo(Entity entity, double speed) {
        return false;
    }

    public boolean isDone() {
        return true;
    }

    public boolean isInProgress() {
        return false;
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setSpeedModifier(double speed) {
    }

    public boolean isStableDestination(BlockPos pos) {
        return true;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }
}
