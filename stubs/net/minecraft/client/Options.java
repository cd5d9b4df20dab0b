// Stand-in for Minecraft's Options, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client;

/** The client options; here only the key mappings. */
public class Options {
    /** Opens and closes the inventory (E). */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** Every key mapping shown in the controls list; registration events append to it. */
    public KeyMapping[] keyMappings = {keyInventory};
}
