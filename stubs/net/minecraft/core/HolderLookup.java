// Stand-in for Minecraft's HolderLookup, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Lists the holders of one registry. */
public interface HolderLookup<T> extends HolderGetter<T> {

    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    /** Gives the lookups of several registries by key. */
    interface Provider {

        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.location() + " not found"));
        }

        Stream<ResourceKey<? extends Registry<?>>> listRegistries();

        /** Ops that carry this provider, for codecs that look up registry entries. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        /** A provider over the given lookups. */
        static Provider create(Stream<RegistryLookup<?>> lookups) {
            List<RegistryLookup<?>> all = lookups.toList();
            return new Provider() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    for (RegistryLookup<?> l : all) {
                        if (l.key() == key) return Optional.of((RegistryLookup<T>) l);
                    }
                    return Optional.empty();
                }

                @Override
                public Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                    return all.stream().map(RegistryLookup::key);
                }
            };
        }
    }

    /** The lookup of one registry, which knows its key. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }
}
