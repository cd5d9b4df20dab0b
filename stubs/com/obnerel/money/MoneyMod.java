// Stand-in for the money mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money;

import com.obnerel.money.registry.ModComponents;
import com.obnerel.money.registry.ModItems;

import net.neoforged.bus.api.IEventBus;

/** What a launcher calls to load the money mod: its items and data components. */
public final class MoneyMod {

    public static final String MODID = "money";

    private MoneyMod() {
    }

    /** Hooks the mod's registers to the mod bus. */
    public static void register(IEventBus modBus) {
        ModItems.ITEMS.register(modBus);
        ModComponents.COMPONENTS.register(modBus);
    }
}
