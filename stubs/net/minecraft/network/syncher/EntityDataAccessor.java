// Stand-in for Minecraft's EntityDataAccessor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.syncher;

/** The key of one synched entity value: its slot id and serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
