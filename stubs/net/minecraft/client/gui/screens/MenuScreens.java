// Stand-in for Minecraft's MenuScreens, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Which screen opens for which menu type. */
public class MenuScreens {
    private MenuScreens() {}

    /**
     * Builds the screen for an opened menu. {@code U} is bounded by {@code Screen} alone: with the
     * {@code Screen & MenuAccess<T>} intersection bound, javac cannot infer the descriptor for an
     * implicitly typed lambda, which the mod registers. The register method still demands both.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
