// Stand-in for the money mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money;

import com.obnerel.money.registry.ModComponents;
import com.obnerel.money.registry.ModItems;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The entry class of the money mod: its items and data components. */
@Mod(MoneyMod.MODID)
public final class MoneyMod {

    public static final String MODID = "money";

    /** The launcher constructs the entry class with the mod's own bus. */
    public MoneyMod(IEventBus modBus) {
        register(modBus);
    }

    /** Hooks the mod's registers to the mod bus. */
    public static void register(IEventBus modBus) {
        ModItems.ITEMS.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
    }
}
