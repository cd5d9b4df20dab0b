// Stand-in for Minecraft's PathNavigation, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.navigation;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Walking without path finding: moveTo sets a target, and each tick the mob steps straight toward
 * it, its movement speed attribute times the speed modifier in blocks, until it stands on it.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean canFloat;
    @Nullable
    private Vec3 target;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Starts walking to the position; a straight line always leads there. */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    /** Starts walking to where the entity stands now. */
    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean isDone() {
        return target == null;
    }

    public boolean isInProgress() {
        return target != null;
    }

    public void stop() {
        target = null;
    }

    /** One step toward the target; on arrival the mob stands on it and the walk is done. */
    public void tick() {
        if (target == null) return;
        Vec3 way = target.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (way.length() <= step) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(mob.position().add(way.normalize().scale(step)));
        }
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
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
