// Stand-in for the intranet mod's MessengerRequest, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player using a messenger.
 *
 * @param player who asks
 * @param pos the terminal the player uses
 * @param messenger the messenger's id
 * @param contact the open chat's contact id ("" for the contact list)
 * @param params button parameters
 */
public record MessengerRequest(ServerPlayer player, BlockPos pos, ResourceLocation messenger, String contact,
                               Map<String, String> params) {

    public MessengerRequest {
        contact = contact == null ? "" : contact;
        params = params == null ? Map.of() : Map.copyOf(params);
    }

    /** A parameter, or {@code fallback} when it is absent. */
    public String param(String key, String fallback) {
        return params.getOrDefault(key, fallback);
    }
}
