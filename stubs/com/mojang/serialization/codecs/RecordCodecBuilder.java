// Stand-in for DataFixerUpper's RecordCodecBuilder, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization.codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

/**
 * One part of a record codec: how to read a value of type {@code F} from a map, and how to write
 * the record {@code O}'s share of the map. A field is made by {@link MapCodec#forGetter}; fields are
 * grouped and applied to the record's constructor to give the builder of the whole record.
 */
public abstract class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;

    private RecordCodecBuilder(Function<O, F> getter) {
        this.getter = getter;
    }

    /** Reads this part's value from the map entries. */
    protected abstract <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the record's entries for this part into {@code out}. */
    protected abstract <T> DataResult<Map<String, T>> write(O record, DynamicOps<T> ops, Map<String, T> out);

    /** This part's value, read from the record. */
    public Function<O, F> getter() {
        return getter;
    }

    /** A field: {@code codec} holds the value that {@code getter} reads off the record. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter) {
            @Override
            protected <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input) {
                return codec.decode(ops, input);
            }

            @Override
            protected <T> DataResult<Map<String, T>> write(O record, DynamicOps<T> ops, Map<String, T> out) {
                return codec.encode(getter.apply(record), ops, out);
            }
        };
    }

    /** Parts read in order and joined by {@code make}; every part's errors are reported together. */
    @SuppressWarnings("unchecked")
    public static <O, R> RecordCodecBuilder<O, R> combine(List<? extends RecordCodecBuilder<? extends O, ?>> fields,
                                                          Function<List<Object>, R> make) {
        // A field may be typed for a subclass of O (when O could not be inferred); it is only ever
        // given records of its own type.
        List<RecordCodecBuilder<O, ?>> parts = (List<RecordCodecBuilder<O, ?>>) (List<?>) fields;
        Function<O, R> getter = o -> {
            List<Object> values = new ArrayList<>(parts.size());
            for (RecordCodecBuilder<O, ?> p : parts) values.add(p.getter.apply(o));
            return make.apply(values);
        };
        return new RecordCodecBuilder<>(getter) {
            @Override
            protected <T> DataResult<R> read(DynamicOps<T> ops, Map<String, T> input) {
                List<Object> values = new ArrayList<>(parts.size());
                List<String> errors = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> p : parts) {
                    DataResult<?> r = p.read(ops, input);
                    if (r.isError()) errors.add(r.error().get().message());
                    else values.add(r.getOrThrow());
                }
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                try {
                    return DataResult.success(make.apply(values));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot build record: " + e);
                }
            }

            @Override
            protected <T> DataResult<Map<String, T>> write(O record, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder<O, ?> p : parts) {
                    DataResult<Map<String, T>> r = p.write(record, ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        };
    }

    /** A codec of map values for the record that {@code builder} describes. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    /** A map codec for the record that {@code builder} describes. */
    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                return record.read(ops, input);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                return record.write(input, ops, out);
            }

            @Override
            public String toString() {
                return "RecordCodec";
            }
        };
    }

    /**
     * Groups the fields of a record of type {@code O}. A field may also be typed for a subclass of
     * {@code O}, so that a group still types when {@code O} is left open as Object.
     */
    public static final class Instance<O> {
        public <T1> Products.P1<O, T1> group(RecordCodecBuilder<? extends O, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<O, T1, T2> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7) {
            return new Products.P7<>(t1, t2, t3, t4, t5, t6, t7);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<O, T1, T2, T3, T4, T5, T6, T7, T8> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8) {
            return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8, RecordCodecBuilder<? extends O, T9> t9) {
            return new Products.P9<>(t1, t2, t3, t4, t5, t6, t7, t8, t9);
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> group(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8, RecordCodecBuilder<? extends O, T9> t9, RecordCodecBuilder<? extends O, T10> t10) {
            return new Products.P10<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10);
        }
    }
}
