// Stand-in for Minecraft's ShearsItem, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

/** Shears: a wearing tool; the dispenser behaviour lives with the dispenser. */
public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }
}
