// Stand-in for Jade's IServerDataProvider, written from the mod's calls; see README.md (stubs/).
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Runs on the server and appends data that the client-side tooltip reads back. */
public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);

    default boolean shouldRequestData(T accessor) {
        return true;
    }
}
