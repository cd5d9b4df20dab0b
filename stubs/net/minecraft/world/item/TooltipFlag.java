// Stand-in for Minecraft's TooltipFlag, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

/** Whether tooltips are advanced (F3+H). */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();

    default boolean isCreative() {
        return false;
    }
}
