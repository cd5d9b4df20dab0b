// Stand-in for NeoForge's IConfigScreenFactory, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** The extension point a mod registers to offer a config screen from the mod list. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
