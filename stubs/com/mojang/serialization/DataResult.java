// Stand-in for DataFixerUpper's DataResult, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of encoding or parsing: a value, or an error message with perhaps a partial value. */
public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final Supplier<String> message;

    private DataResult(R value, boolean hasValue, Supplier<String> message) {
        this.value = value;
        this.hasValue = hasValue;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    /** An error that still carries a best-effort value. */
    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, true, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    /** The value if this is a success. */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The error, if this is one. */
    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, partial())) : Optional.empty();
    }

    private Optional<R> partial() {
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The value, or on error the partial value after telling {@code onError} the message. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return partial();
    }

    public Optional<R> resultOrPartial() {
        return partial();
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (!hasValue) return new DataResult<>(null, false, message);
        return new DataResult<>(f.apply(value), true, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (!hasValue) return new DataResult<>(null, false, message);
        DataResult<T> next = f.apply(value);
        if (message == null) return next;
        Supplier<String> joined = next.message == null ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, next.hasValue, joined);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        if (message == null) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, hasValue, () -> f.apply(old.get()));
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> action) {
        if (isError()) action.accept(new Error<>(message, partial()));
        return this;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (hasValue ? ": " + value : "") + "]";
    }

    /** The error side: its message and any partial value. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
