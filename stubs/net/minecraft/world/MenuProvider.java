// Stand-in for Minecraft's MenuProvider, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world;

import org.jetbrains.annotations.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Builds a menu for a player, with the screen title. */
public interface MenuProvider extends net.minecraft.world.inventory.MenuConstructor {
    Component getDisplayName();

    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);

    default boolean shouldTriggerClientSideContainerClosingOnOpen() {
        return true;
    }
}
