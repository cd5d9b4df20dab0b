// Stand-in for DataFixerUpper's Products, written from the mod's calls; see README.md (stubs/).
package com.mojang.datafixers;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;
import com.mojang.datafixers.util.Function10;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The fields grouped by {@link RecordCodecBuilder.Instance}'s {@code group}; {@code apply} gives the
 * record builder that makes the record from them.
 */
public final class Products {
    /**
     * This stub has only products of 1 to 10 fields. DataFixerUpper's Products goes up to P16, and
     * each of its classes has an and(...) method that widens a product by more fields; there is no
     * and(...) here.
     */
    private Products() {
    }

    /** 1 grouped field. */
    public static final class P1<O, T1> {
        private final RecordCodecBuilder<? extends O, T1> t1;

        public P1(RecordCodecBuilder<? extends O, T1> t1) {
            this.t1 = t1;
        }

        /**
         * This stub ignores the instance argument and hands the fields straight to
         * RecordCodecBuilder.combine. DataFixerUpper's apply combines the fields through that
         * applicative instance instead.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            return RecordCodecBuilder.combine(List.of(t1), v -> function.apply((T1) v.get(0)));
        }
    }

    /** 2 grouped fields. */
    public static final class P2<O, T1, T2> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;

        public P2(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * As in P1, instance goes unused here, unlike DataFixerUpper, where the instance combines
         * both fields.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2), v -> function.apply((T1) v.get(0), (T2) v.get(1)));
        }
    }

    /** 3 grouped fields. */
    public static final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;

        public P3(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }

        /**
         * Here instance is ignored as well, where DataFixerUpper's apply works through it.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2)));
        }
    }

    /** 4 grouped fields. */
    public static final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;

        public P4(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
        }

        /**
         * The stub again ignores instance, unlike the library's apply.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3)));
        }
    }

    /** 5 grouped fields. */
    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;

        public P5(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
        }

        /**
         * Again instance is unused in this stub, unlike the library's apply.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4)));
        }
    }

    /** 6 grouped fields. */
    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;
        private final RecordCodecBuilder<? extends O, T6> t6;

        public P6(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
        }

        /**
         * The instance goes unused here too, unlike DataFixerUpper.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5)));
        }
    }

    /** 7 grouped fields. */
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;
        private final RecordCodecBuilder<? extends O, T6> t6;
        private final RecordCodecBuilder<? extends O, T7> t7;

        public P7(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
        }

        /**
         * Here instance is ignored, unlike the library.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6, t7), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6)));
        }
    }

    /** 8 grouped fields. */
    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;
        private final RecordCodecBuilder<? extends O, T6> t6;
        private final RecordCodecBuilder<? extends O, T7> t7;
        private final RecordCodecBuilder<? extends O, T8> t8;

        public P8(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
        }

        /**
         * This stub ignores instance, unlike DataFixerUpper.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7)));
        }
    }

    /** 9 grouped fields. */
    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;
        private final RecordCodecBuilder<? extends O, T6> t6;
        private final RecordCodecBuilder<? extends O, T7> t7;
        private final RecordCodecBuilder<? extends O, T8> t8;
        private final RecordCodecBuilder<? extends O, T9> t9;

        public P9(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8, RecordCodecBuilder<? extends O, T9> t9) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
            this.t9 = t9;
        }

        /**
         * Again instance is unused, unlike the library's apply.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7), (T9) v.get(8)));
        }
    }

    /** 10 grouped fields. */
    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final RecordCodecBuilder<? extends O, T1> t1;
        private final RecordCodecBuilder<? extends O, T2> t2;
        private final RecordCodecBuilder<? extends O, T3> t3;
        private final RecordCodecBuilder<? extends O, T4> t4;
        private final RecordCodecBuilder<? extends O, T5> t5;
        private final RecordCodecBuilder<? extends O, T6> t6;
        private final RecordCodecBuilder<? extends O, T7> t7;
        private final RecordCodecBuilder<? extends O, T8> t8;
        private final RecordCodecBuilder<? extends O, T9> t9;
        private final RecordCodecBuilder<? extends O, T10> t10;

        public P10(RecordCodecBuilder<? extends O, T1> t1, RecordCodecBuilder<? extends O, T2> t2, RecordCodecBuilder<? extends O, T3> t3, RecordCodecBuilder<? extends O, T4> t4, RecordCodecBuilder<? extends O, T5> t5, RecordCodecBuilder<? extends O, T6> t6, RecordCodecBuilder<? extends O, T7> t7, RecordCodecBuilder<? extends O, T8> t8, RecordCodecBuilder<? extends O, T9> t9, RecordCodecBuilder<? extends O, T10> t10) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
            this.t9 = t9;
            this.t10 = t10;
        }

        /**
         * The instance is ignored here too, unlike DataFixerUpper.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return RecordCodecBuilder.combine(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10), v -> function.apply((T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3), (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7), (T9) v.get(8), (T10) v.get(9)));
        }
    }
}
