// Stand-in for Minecraft's MenuScreens, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Which screen opens for which menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    /** Ties the menu type to the screen that shows it (what {@code RegisterMenuScreensEvent} registers). */
    public static void register(MenuType<?> type, ScreenConstructor<?, ?> factory) {
        SCREENS.put(type, factory);
    }

    /**
     * Opens a menu the server opened for the client's player: builds the client's copy from the
     * extra data with the menu type's factory, makes it the player's menu and its screen
     * {@code mc.screen}. Nothing when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int containerId,
            Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory == null || mc.player == null) return;
        T menu = type.create(containerId, mc.player.getInventory(), data);
        mc.player.containerMenu = menu;
        mc.setScreen(factory.create(menu, mc.player.getInventory(), title));
    }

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
