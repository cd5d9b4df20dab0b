// Stand-in for the intranet mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The entry class of the intranet mod (mod id {@link #MODID}); apps register through IntranetApi. */
@Mod(IntranetMod.MODID)
public final class IntranetMod {

    public static final String MODID = "intranet";

    /** The launcher constructs the entry class with the mod's own bus. */
    public IntranetMod(IEventBus modBus) {
        register(modBus);
    }

    public static void register(IEventBus modBus) {
        // apps, pages and messengers are registered by other mods through IntranetApi
    }
}
