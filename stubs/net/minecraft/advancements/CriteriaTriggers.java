// Stand-in for Minecraft's CriteriaTriggers, written from the mod's calls; see README.md (stubs/).
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ItemUsedOnLocationTrigger;

/** The vanilla triggers the mod fires. */
public class CriteriaTriggers {
    public static final ItemUsedOnLocationTrigger PLACED_BLOCK = new ItemUsedOnLocationTrigger();
}
