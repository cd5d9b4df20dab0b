// Stand-in for Minecraft's UUIDUtil, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import java.util.UUID;
import java.util.stream.IntStream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/** Codecs for UUIDs. */
public final class UUIDUtil {
    private UUIDUtil() {
    }

    /** A UUID as four ints, most significant first (an int array in NBT, a list in JSON). */
    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(UUID input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createIntList(IntStream.of(uuidToIntArray(input))));
        }

        @Override
        public <T> DataResult<Pair<UUID, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input).flatMap(s -> {
                int[] v = s.toArray();
                if (v.length != 4) return DataResult.error(() -> "Input is not a list of 4 ints");
                return DataResult.success(Pair.of(uuidFromIntArray(v), ops.empty()));
            });
        }

        @Override
        public String toString() {
            return "UUID";
        }
    };

    /** A UUID as two longs. */
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> {
                buf.writeLong(id.getMostSignificantBits());
                buf.writeLong(id.getLeastSignificantBits());
            },
            buf -> new UUID(buf.readLong(), buf.readLong()));

    /**
     * In this stub the int-array helpers are private, while the game's UUIDUtil exposes
     * uuidToIntArray and uuidFromIntArray as public static methods.
     */
    private static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    private static UUID uuidFromIntArray(int[] v) {
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
