// Stand-in for NeoForge's DeferredHolder, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry entry known by its key before the object exists. It is bound when its
 * {@link DeferredRegister} fills the registry in a {@link RegisterEvent}; an unbound holder
 * looks its key up in the built-in registries when asked.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    /** The object; throws while nothing is registered under the key. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) value = lookup();
        if (value == null) throw new IllegalStateException("Registry entry not present: " + key);
        return (T) value;
    }

    @Override
    public R value() {
        return get();
    }

    /** Binds the holder to its object; called by the register that created it. */
    public void bind(R value) {
        this.value = value;
    }

    /** Whether the object exists (bound, or found in its registry). */
    @Override
    public boolean isBound() {
        if (value == null) value = lookup();
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return key.location().equals(id);
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return key.equals(other);
    }

    /** The tags of the object, as its registry knows them. */
    @Override
    public Stream<TagKey<R>> tags() {
        Registry<R> registry = BuiltInRegistries.byKey(key.registryKey());
        return registry == null || !isBound() ? Stream.empty() : registry.wrapAsHolder(value()).tags();
    }

    @Override
    public String getRegisteredName() {
        return key.location().toString();
    }

    /** NeoForge's own registries are listed in the built-in root registry, so one lookup covers both. */
    private R lookup() {
        Registry<R> registry = BuiltInRegistries.byKey(key.registryKey());
        return registry == null ? null : registry.get(key.location());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof DeferredHolder<?, ?> h && h.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
