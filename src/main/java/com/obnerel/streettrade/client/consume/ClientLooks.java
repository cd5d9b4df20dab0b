/*
 * Keeps the look flags this client has received for each player, by entity id, and clears them
 * when players leave, the client level unloads or the connection closes. Renderers read them
 * through get and own.
 */
package com.obnerel.streettrade.client.consume;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * The look flags of the players around you, as this client knows them. Keyed by entity id, and
 * wiped on anything that makes those ids mean somebody else.
 */
@EventBusSubscriber(modid = "streettrade", value = Dist.CLIENT)
public final class ClientLooks {
    private static final Map<Integer, Integer> FLAGS = new HashMap<>();

    private ClientLooks() {}

    /**
     * Zero is never stored: it removes the entry, so an absent id and zero flags mean the same.
     */
    public static void put(int entityId, int flags) {
        if (flags == 0) {
            FLAGS.remove(entityId);
        } else {
            FLAGS.put(entityId, flags);
        }
    }

    /**
     * Unknown ids read as 0, meaning no flags.
     */
    public static int get(int entityId) {
        return FLAGS.getOrDefault(entityId, 0);
    }

    /** Flags of the local player, or 0 when there is none. */
    public static int own() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? 0 : get(mc.player.getId());
    }

    @SubscribeEvent
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FLAGS.clear();
        // Also clears LookLayer's own per-player state on logout.
        LookLayer.clear();
    }

    @SubscribeEvent
    static void onLeave(EntityLeaveLevelEvent event) {
        // Only client-side levels count, since the ids here are the client's entity ids.
        if (event.getLevel().isClientSide()) {
            FLAGS.remove(event.getEntity().getId());
        }
    }

    @SubscribeEvent
    static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) {
            FLAGS.clear();
        }
    }
}
