// Stand-in for Minecraft's Packet, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.protocol;

/** A packet for a listener of type {@code T}; here packets are only built, never sent. */
public interface Packet<T> {
}
