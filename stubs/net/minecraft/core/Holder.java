// Stand-in for Minecraft's Holder, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value, with its registry key and tags when it is registered. */
public interface Holder<T> {

    T value();

    default boolean isBound() {
        return true;
    }

    /** The registry key; empty for a direct holder. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** The registry key or null (NeoForge's shortcut). */
    @Nullable
    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(k -> k.location().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    /** Tag membership, looked up through the built-in registry that the tag belongs to. */
    default boolean is(TagKey<T> tag) {
        Registry<T> registry = BuiltInRegistries.byKey(tag.registry());
        if (registry == null) return false;
        Holder<T> registered = registry.wrapAsHolder(value());
        return registered != this && registered instanceof Reference<T> && registered.is(tag);
    }

    default boolean is(Holder<T> other) {
        return other == this || other.value() == value();
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value that is not registered. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** A holder of a registered value: key, value and the tags it is in. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        @Nullable
        private T value;
        private final Set<TagKey<T>> tags = new LinkedHashSet<>();

        public Reference(ResourceKey<T> key, @Nullable T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        public void bindValue(T value) {
            this.value = value;
        }

        /** Replaces the tags this value is in. */
        public void bindTags(Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        public void addTag(TagKey<T> tag) {
            tags.add(tag);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
