// Stand-in for Jade's Accessor, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** What the player is looking at, with the data the server sent for it. */
public interface Accessor<T> {
    Level getLevel();

    /** The data server-side providers appended (empty when none). */
    CompoundTag getServerData();
}
