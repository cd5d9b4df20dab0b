// Stand-in for NeoForge's IPayloadContext, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload it handles: the player, and the main thread. */
public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();

    /** Runs the work on the main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> work);
}
