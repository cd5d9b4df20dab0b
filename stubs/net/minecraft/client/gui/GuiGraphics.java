// Stand-in for Minecraft's GuiGraphics, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The 2D drawing context of a GUI frame: a pose stack and a buffer source. Every draw call is a
 * no-op; text calls return where the text would end, as the real ones do.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** Width of the GUI in GUI pixels. */
    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Ends every open batch. */
    public void flush() {
        bufferSource.endBatch();
    }

    /** Fills the rectangle from (minX, minY) to (maxX, maxY) with an ARGB colour. */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** Draws a {@code width} x {@code height} region of a 256 x 256 texture sheet. */
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) {
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /** Draws a stack without the player's context (as in recipe previews). */
    public void renderFakeItem(ItemStack stack, int x, int y) {
    }

    /** Draws the count and durability bar of a stack. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /** The tooltip of an item stack. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
    }

    /** A tooltip of already laid out lines. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
    }

    /** A tooltip of components, one per line. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
    }
}
