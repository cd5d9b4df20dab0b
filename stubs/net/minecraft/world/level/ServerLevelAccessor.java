// Stand-in for Minecraft's ServerLevelAccessor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** A level accessor on the server side, which can name its ServerLevel. */
public interface ServerLevelAccessor extends LevelAccessor {

    ServerLevel getLevel();

    default void addFreshEntityWithPassengers(Entity entity) {
        addFreshEntity(entity);
    }
}
