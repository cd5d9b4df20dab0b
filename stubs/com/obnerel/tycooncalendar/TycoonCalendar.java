// Stand-in for the calendar mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncalendar;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** The entry class of the calendar mod (mod id {@link #MODID}); it registers nothing. */
@Mod(TycoonCalendar.MODID)
public final class TycoonCalendar {

    public static final String MODID = "tycooncalendar";

    /** The launcher constructs the entry class with the mod's own bus. */
    public TycoonCalendar(IEventBus modBus) {
        register(modBus);
    }

    public static void register(IEventBus modBus) {
        // the calendar is pure arithmetic on the game time: nothing to register
    }
}
