// Stand-in for the retail mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycoonretail;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The entry class of the retail mod (mod id {@link #MODID}); fixtures register through RetailAPI. */
@Mod(TycoonRetail.MODID)
public final class TycoonRetail {

    public static final String MODID = "tycoonretail";

    /** The launcher constructs the entry class with the mod's own bus. */
    public TycoonRetail(IEventBus modBus) {
        register(modBus);
    }

    public static void register(IEventBus modBus) {
        // fixtures come from other mods' setup through RetailAPI.registerFixture
    }
}
