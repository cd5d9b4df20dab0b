// Stand-in for Minecraft's ByteBufCodecs, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.RegistryOps;

/** Stream codecs for plain values over any byte buffer. */
public interface ByteBufCodecs {

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);

    /** Any tag in the binary NBT form. */
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeAnyTag, FriendlyByteBuf::readAnyTag);
    /** A compound tag; reading anything else is an error. */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) return c;
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);
    /** Like {@link #COMPOUND_TAG}; here there is no size limit to lift. */
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** Lists as a VarInt size and the elements. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** Lists of at most {@code maxSize} elements; a longer list fails on both encode and decode. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> new StreamCodec<>() {
            @Override
            public List<V> decode(B buf) {
                int n = VarInt.read(buf);
                if (n < 0 || n > maxSize) throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
                List<V> out = new ArrayList<>(Math.min(n, 65536));
                for (int i = 0; i < n; i++) out.add(element.decode(buf));
                return out;
            }

            @Override
            public void encode(B buf, List<V> value) {
                if (value.size() > maxSize) throw new IllegalStateException(value.size() + " elements exceeded max size of: " + maxSize);
                VarInt.write(buf, value.size());
                for (V v : value) element.encode(buf, v);
            }
        };
    }

    /** Sends a value as the NBT that {@code codec} makes of it. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of(
                (buf, value) -> FriendlyByteBuf.writeAnyTag(buf, encode(codec, NbtOps.INSTANCE, value)),
                buf -> decode(codec, NbtOps.INSTANCE, FriendlyByteBuf.readAnyTag(buf)));
    }

    /** Like {@link #fromCodec}, with registry-aware ops from the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of(
                (buf, value) -> FriendlyByteBuf.writeAnyTag(buf,
                        encode(codec, RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()), value)),
                buf -> decode(codec, RegistryOps.create(NbtOps.INSTANCE, buf.registryAccess()), FriendlyByteBuf.readAnyTag(buf)));
    }

    private static <T> Tag encode(Codec<T> codec, DynamicOps<Tag> ops, T value) {
        return codec.encodeStart(ops, value).getOrThrow(m -> new IllegalStateException("Failed to encode: " + m + " " + value));
    }

    private static <T> T decode(Codec<T> codec, DynamicOps<Tag> ops, Tag tag) {
        return codec.parse(ops, tag).getOrThrow(m -> new IllegalStateException("Failed to decode: " + m + " " + tag));
    }
}
