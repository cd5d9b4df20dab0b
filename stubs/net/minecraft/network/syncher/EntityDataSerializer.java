// Stand-in for Minecraft's EntityDataSerializer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.syncher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** How one kind of synched entity value is sent and copied. */
public interface EntityDataSerializer<T> {

    StreamCodec<? super RegistryFriendlyByteBuf, T> codec();

    /** A copy safe to hand out (immutable values return themselves). */
    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> forValueType(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return () -> codec;
    }
}
