// Stand-in for Minecraft's Sensing, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * What a mob can see. Without a light or ray engine, sight is plain: the other entity is in the
 * same level, alive and within the mob's follow range.
 */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != mob.level()) return false;
        double range = mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        return mob.distanceToSqr(other) <= range * range;
    }
}
