/*
 * Registers the mod's menu types under the streettrade namespace. register must get the mod event
 * bus during setup so the deferred entries are added when registration runs.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.machine.MachineMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu types. */
public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "streettrade");

    /**
     * IMenuTypeExtension.create lets the client build the menu from extra data sent when it opens;
     * MachineMenu::fromNetwork reads that data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MACHINE =
            MENUS.register("machine", () -> IMenuTypeExtension.create(MachineMenu::fromNetwork));

    private ModMenus() {}

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
