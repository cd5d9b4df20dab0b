// Stand-in for Minecraft's RegistryAccess, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Gives registries by key: its own (the data-pack ones) first, then the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {

    /** An access with no registries of its own (the built-in ones are still found). */
    RegistryAccess EMPTY = new ImmutableRegistryAccess(java.util.List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** The registries this access holds itself. */
    Stream<Registry<?>> ownRegistries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return ownRegistries().map(r -> (ResourceKey<? extends Registry<?>>) r.key());
    }

    /** A fixed set of registries, falling back to {@link BuiltInRegistries}. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(java.util.Collection<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key().location(), r);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> own = registries.get(key.location());
            if (own != null) return Optional.of((Registry<E>) own);
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }

        @Override
        public Stream<Registry<?>> ownRegistries() {
            return registries.values().stream();
        }
    }
}
