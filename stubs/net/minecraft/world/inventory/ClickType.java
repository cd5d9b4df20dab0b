// Stand-in for Minecraft's ClickType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
