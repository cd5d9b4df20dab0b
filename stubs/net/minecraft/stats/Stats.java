// Stand-in for Minecraft's Stats, written from the mod's calls; see README.md (stubs/).
package net.minecraft.stats;

import net.minecraft.world.item.Item;

/** The statistic types the mod awards. */
public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");
}
