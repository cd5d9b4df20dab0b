// Stand-in for NeoForge's ServerLifecycleHooks, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** Knows the running server; a launcher sets it when the server starts and clears it when it stops. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }

    private ServerLifecycleHooks() {
    }
}
