// Stand-in for Minecraft's DataComponentMap, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** A read-only map from component type to value. */
public interface DataComponentMap {
    DataComponentMap EMPTY = new SimpleMap(Map.of());

    static Builder builder() {
        return new Builder();
    }

    @Nullable
    <T> T get(DataComponentType<? extends T> type);

    /**
     * Unlike the game's interface, this stub does not extend Iterable over typed components, so
     * entries are reached through keySet.
     */
    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    /** Collects values; a null value removes the type. */
    public static class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        /** Copies every value of the other map. */
        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> type : other.keySet()) {
                Object value = other.get(type);
                if (value != null) values.put(type, value);
            }
            return this;
        }

        public DataComponentMap build() {
            // Insertion order is kept at any size here; the game uses a hash map from eight
            // entries up.
            return values.isEmpty() ? EMPTY : new SimpleMap(new LinkedHashMap<>(values));
        }
    }

    /** The plain map-backed implementation. */
    record SimpleMap(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override
        @Nullable
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) map.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(map.keySet());
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
