// Stand-in for Minecraft's ClientGamePacketListener, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
