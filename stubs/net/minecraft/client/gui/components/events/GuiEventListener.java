// Stand-in for Minecraft's GuiEventListener, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and key input. Every handler declines by default. */
public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
