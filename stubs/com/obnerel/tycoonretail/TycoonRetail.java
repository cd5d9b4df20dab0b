// Stand-in for the retail mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycoonretail;

import net.neoforged.bus.api.IEventBus;

/** What a launcher calls to load the retail mod (mod id {@link #MODID}); fixtures register through RetailAPI. */
public final class TycoonRetail {

    public static final String MODID = "tycoonretail";

    private TycoonRetail() {
    }

    public static void register(IEventBus modBus) {
        // fixtures come from other mods' setup through RetailAPI.registerFixture
    }
}
