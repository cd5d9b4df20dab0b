// Stand-in for the intranet mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet;

import net.neoforged.bus.api.IEventBus;

/** What a launcher calls to load the intranet mod (mod id {@link #MODID}); apps register through IntranetApi. */
public final class IntranetMod {

    public static final String MODID = "intranet";

    private IntranetMod() {
    }

    public static void register(IEventBus modBus) {
        // apps, pages and messengers are registered by other mods through IntranetApi
    }
}
