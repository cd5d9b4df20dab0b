// Stand-in for Minecraft's MappedRegistry, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain registry: id to holder in registration order, value to holder by identity, and tags. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();
    private final Lookup lookup = new Lookup();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds the value under the key; a key registered twice is an error. */
    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        // Only a duplicate key is checked here. This stub has no frozen state, so registration
        // succeeds at any time, whereas vanilla rejects any registration once the registry is
        // frozen.
        if (byLocation.containsKey(id.location())) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byLocation.put(id.location(), holder);
        byValue.put(value, holder);
        byId.add(holder);
        return holder;
    }

    /** Sets the members of a tag, replacing what it held before. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        List<Holder<T>> old = tags.remove(tag);
        if (old != null) {
            for (Holder<T> h : old) {
                if (h instanceof Holder.Reference<T> r) {
                    List<TagKey<T>> keep = new ArrayList<>(r.tags().toList());
                    keep.remove(tag);
                    r.bindTags(keep);
                }
            }
        }
        List<Holder<T>> members = new ArrayList<>();
        for (T value : values) {
            Holder.Reference<T> r = byValue.get(value);
            if (r == null) continue;
            r.addTag(tag);
            members.add(r);
        }
        tags.put(tag, members);
    }

    @Override
    public List<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return Collections.unmodifiableList(tags.getOrDefault(tag, List.of()));
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h == null ? null : h.value();
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceKey<T> id) {
        return id == null ? null : get(id.location());
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) {
        Holder.Reference<T> h = value == null ? null : byValue.get(value);
        return h == null ? -1 : byId.indexOf(h);
    }

    @Override
    @Nullable
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> id) {
        return byLocation.containsKey(id.location());
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : byId) out.add(h.key());
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : byId) out.add(Map.entry(h.key(), h.value()));
        return out;
    }

    @Override
    public int size() {
        return byId.size();
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) {
        return Optional.ofNullable(byLocation.get(id.location()));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream();
    }

    @Override
    public Stream<TagKey<T>> getTagNames() {
        return new ArrayList<>(tags.keySet()).stream();
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>(byId.size());
        for (Holder.Reference<T> h : byId) values.add(h.value());
        return values.iterator();
    }

    @Override
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(
                id -> containsKey(id) ? DataResult.success(get(id))
                        : DataResult.error(() -> "Unknown registry key in " + key.location() + ": " + id),
                value -> {
                    ResourceLocation id = getKey(value);
                    // An unregistered value throws here during encoding. Vanilla's name codec
                    // instead returns an error result for an unregistered value.
                    if (id == null) throw new IllegalStateException("Unregistered value in " + key.location() + ": " + value);
                    return id;
                });
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return lookup;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() {
            return key;
        }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> id) {
            return getHolder(id);
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() {
            return holders();
        }
    }
}
