// Stand-in for NeoForge's PayloadRegistrar, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps the payload types a mod registers for one network version, with codec and handler. */
public class PayloadRegistrar {
    private final String version;
    private final List<Registration<?>> registrations = new ArrayList<>();
    private boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** Which way a payload travels. */
    public enum Direction {
        TO_CLIENT,
        TO_SERVER,
        BIDIRECTIONAL
    }

    /** One registered payload type. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler,
                                                              Direction direction) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A type registered twice is just stored twice here, so both handlers get it. NeoForge
        // rejects a duplicate payload id with an exception.
        registrations.add(new Registration<>(type, codec, handler, Direction.TO_CLIENT));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration<>(type, codec, handler, Direction.TO_SERVER));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.add(new Registration<>(type, codec, handler, Direction.BIDIRECTIONAL));
        return this;
    }

    /** Marks the payloads optional: peers without them may still connect. */
    public PayloadRegistrar optional() {
        // Sets the flag on this registrar and returns it. NeoForge's optional() leaves this
        // registrar unchanged and returns a copy with the flag set.
        optional = true;
        return this;
    }

    public String version() {
        return version;
    }

    public boolean isOptional() {
        return optional;
    }

    public List<Registration<?>> getRegistrations() {
        return Collections.unmodifiableList(registrations);
    }
}
