// Stand-in for NeoForge's IMenuTypeExtension, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** Menu types whose client copy is built from extra data sent with the open request. */
public interface IMenuTypeExtension<T extends AbstractContainerMenu> {

    /** A menu type that builds its menus with the factory. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory);
    }
}
