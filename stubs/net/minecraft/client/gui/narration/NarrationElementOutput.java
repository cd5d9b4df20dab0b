// Stand-in for Minecraft's NarrationElementOutput, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui.narration;

/** Where a widget writes what a screen reader says about it; narration is not modelled here. */
public interface NarrationElementOutput {
}
