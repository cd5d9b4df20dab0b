// Stand-in for Minecraft's StringRepresentable, written from the mod's calls; see README.md (stubs/).
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** A value with a stable lower-case name for data files and block state properties. */
public interface StringRepresentable {

    String getSerializedName();

    /** A codec of the enum's constants by serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes enum constants by their serialized names. */
    final class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new HashMap<>();
        private final Codec<E> codec;

        EnumCodec(E[] values) {
            for (E e : values) byName.put(e.getSerializedName(), e);
            this.codec = Codec.STRING.comapFlatMap(
                    name -> byName.containsKey(name) ? DataResult.success(byName.get(name))
                            : DataResult.error(() -> "Unknown element name: " + name),
                    StringRepresentable::getSerializedName);
        }

        /** The constant with this name, or null. */
        public E byName(String name) {
            return byName.get(name);
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return codec.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return codec.decode(ops, input);
        }
    }
}
