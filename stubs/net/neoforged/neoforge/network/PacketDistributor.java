// Stand-in for NeoForge's PacketDistributor, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads in-process: each goes through its stream codec (encoded into a buffer and decoded
 * back) to the handler the boot's {@code RegisterPayloadHandlersEvent} registered for its type.
 * Client-bound payloads reach the client only for a server player with a connection (the client
 * boot's own player; fake players and dedicated servers have none), handled for the client's
 * player. Server-bound payloads are handled for the server player with the client player's UUID.
 */
public class PacketDistributor {

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        deliver(PayloadRegistrar.Direction.TO_CLIENT, Minecraft.getInstance().player, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player client = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(client.getUUID());
        if (sender != null) deliver(PayloadRegistrar.Direction.TO_SERVER, sender, payload, payloads);
    }

    /** To every server player in the entity's level (all of them track it here), and to the entity if it is one. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }

    /** To every other server player in the entity's level: with no view distance here, all of them track it. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (Player player : entity.level().players()) {
            if (player != entity && player instanceof ServerPlayer watcher) sendToPlayer(watcher, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /** Hands each payload, through its codec, to the handlers registered for its type going that way. */
    private static void deliver(PayloadRegistrar.Direction way, Player player, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        Launcher.Boot boot = Launcher.booted();
        if (boot == null || player == null) return;
        for (CustomPacketPayload each : Stream.concat(Stream.of(payload), Stream.of(payloads)).toList()) {
            for (PayloadRegistrar registrar : boot.payloads().getRegistrars()) {
                for (PayloadRegistrar.Registration<?> registration : registrar.getRegistrations()) {
                    if (registration.type().equals(each.type()) && (registration.direction() == way
                            || registration.direction() == PayloadRegistrar.Direction.BIDIRECTIONAL)) {
                        handle(registration, each, player);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Registration<T> registration,
            CustomPacketPayload payload, Player player) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), player.registryAccess());
        try {
            codec.encode(buf, (T) payload);
            registration.handler().handle(codec.decode(buf), new Context(player));
        } finally {
            buf.release();
        }
    }

    /** What a handler reads: the player it is handled for; queued work runs at once (one thread runs both sides). */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
            return CompletableFuture.completedFuture(work.get());
        }
    }

    private PacketDistributor() {
    }
}
