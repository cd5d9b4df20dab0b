// Stand-in for the intranet mod's PageRequest, written from the mod's calls; see README.md (stubs/).
package com.obnerel.intranet.api;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player asking for a page (or pressing one of its buttons).
 *
 * @param player who asks
 * @param pos the terminal the player uses
 * @param url the address typed or clicked ("" when opened directly)
 * @param page the page's id
 * @param params the query or button parameters
 */
public record PageRequest(ServerPlayer player, BlockPos pos, String url, ResourceLocation page,
                          Map<String, String> params) {

    public PageRequest {
        url = url == null ? "" : url;
        params = params == null ? Map.of() : Map.copyOf(params);
    }

    /** A parameter, or {@code fallback} when it is absent. */
    public String param(String key, String fallback) {
        return params.getOrDefault(key, fallback);
    }
}
