// Stand-in for Minecraft's ExtraCodecs, written from the mod's calls; see README.md (stubs/).
package net.minecraft.util;

import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Checked int codecs. */
public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /** Ints of 0 and up. */
    public static final Codec<Integer> NON_NEGATIVE_INT = intRangeWithMessage(0, Integer.MAX_VALUE,
            v -> "Value must be non-negative: " + v);
    /** Ints of 1 and up. */
    public static final Codec<Integer> POSITIVE_INT = intRangeWithMessage(1, Integer.MAX_VALUE,
            v -> "Value must be positive: " + v);

    private static Codec<Integer> intRangeWithMessage(int min, int max, Function<Integer, String> message) {
        return Codec.INT.validate(v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> message.apply(v)));
    }
}
