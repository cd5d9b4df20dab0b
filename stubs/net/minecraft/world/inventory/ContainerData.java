// Stand-in for Minecraft's ContainerData, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.inventory;

/** A fixed row of ints synced with a menu. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
