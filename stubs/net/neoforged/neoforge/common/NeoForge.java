// Stand-in for NeoForge's NeoForge, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game bus, on which game events (ticks, entities, players, levels) are posted. */
public class NeoForge {
    /** The game bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
