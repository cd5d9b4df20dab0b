// Stand-in for Minecraft's SpawnGroupData, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity;

/** Data shared by a group of mobs spawned together. */
public interface SpawnGroupData {
}
