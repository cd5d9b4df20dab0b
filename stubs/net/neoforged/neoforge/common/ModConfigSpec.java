// Stand-in for NeoForge's ModConfigSpec, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A config specification: the values its {@link Builder} defined, by dotted path. Values are held
 * in memory; a value reads its default until something sets it.
 */
public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.comments = Collections.unmodifiableMap(new LinkedHashMap<>(comments));
        for (ConfigValue<?> v : values.values()) v.spec = this;
    }

    /** Whether the values were loaded (see {@link #load()}). */
    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** Marks the spec loaded; values keep what was set and otherwise give their defaults. */
    @Override
    public void load() {
        loaded = true;
    }

    /** Marks the spec unloaded again, as when its world closes. */
    public void unload() {
        loaded = false;
    }

    /** Puts every value back to its default. */
    public void resetToDefaults() {
        for (ConfigValue<?> v : values.values()) v.reset();
    }

    /** All values by dotted path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    /** The comment lines given for a path, joined by new lines, or null. */
    public String getComment(String path) {
        return comments.get(path);
    }

    /** Collects values; each comment, translation and restart flag applies to the next define only. */
    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        /**
         * Ignores the key, whereas NeoForge keeps it as the translation key of the next defined
         * value, for its config screen.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        /**
         * Does nothing in this stub; in NeoForge it marks the next defined value as taking effect
         * only after a world restart.
         */
        public Builder worldRestart() {
            return this;
        }

        /**
         * Does nothing in this stub; in NeoForge it marks the next defined value as taking effect
         * only after a game restart.
         */
        public Builder gameRestart() {
            return this;
        }

        /** Enters a section; paths of later values start with it. */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " but only have " + currentPath.size());
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            // This stub accepts any non-null value, whereas NeoForge also requires the value's
            // class to match that of the default.
            return add(new ConfigValue<>(fullPath(path), defaultValue, v -> v != null));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, validator));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(fullPath(path), defaultValue,
                    v -> v instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unclosed config section " + currentPath);
            return new ModConfigSpec(values, comments);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = String.join(".", value.getPath());
            if (values.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Config value defined twice: " + key);
            if (pendingComment != null) comments.put(key, pendingComment);
            pendingComment = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return full;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One config entry: path, default and the value set in memory. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;
        private T value;
        private boolean set;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** The value set last, else the default. */
        @Override
        public T get() {
            return set ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
            this.set = true;
        }

        /** Nothing is written to disk here; the value stays in memory. */
        public void save() {
        }

        /**
         * Empty, since this stub caches nothing; NeoForge drops its cached value here so the next
         * get reads the config again.
         */
        public void clearCache() {
        }

        public List<String> getPath() {
            return path;
        }

        /** Whether a candidate value passes this entry's validation. */
        public boolean test(Object candidate) {
            return validator.test(candidate);
        }

        public ModConfigSpec getSpec() {
            return spec;
        }

        void reset() {
            value = null;
            set = false;
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(List<String> path, long defaultValue, long min, long max) {
            super(path, defaultValue, v -> v instanceof Long l && l >= min && l <= max);
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, E defaultValue) {
            super(path, defaultValue, v -> v != null && defaultValue.getDeclaringClass().isInstance(v));
        }
    }
}
