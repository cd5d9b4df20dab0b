// Stand-in for Minecraft's DimensionDataStorage, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The saved data of one level, held by name in memory. save() writes every entry to a tag and
 * load() reads such a tag back (through each factory's deserializer on first request).
 */
public class DimensionDataStorage {

    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();
    private final Supplier<HolderLookup.Provider> registries;

    public DimensionDataStorage(Supplier<HolderLookup.Provider> registries) {
        this.registries = registries;
    }

    /** The data under the name: loaded from a saved tag if there is one, else made fresh. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }

    /** The data under the name, or null when there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.remove(name);
            if (tag != null) {
                data = factory.deserializer().apply(tag.getCompound("data"), registries.get());
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
        saved.remove(name);
    }

    /** Writes every held entry to a tag of name to {"data": ...}. */
    public CompoundTag save() {
        CompoundTag all = new CompoundTag();
        HolderLookup.Provider lookup = registries.get();
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            CompoundTag wrapper = new CompoundTag();
            wrapper.put("data", e.getValue().save(new CompoundTag(), lookup));
            all.put(e.getKey(), wrapper);
            e.getValue().setDirty(false);
        }
        for (Map.Entry<String, CompoundTag> e : saved.entrySet()) {
            all.put(e.getKey(), e.getValue().copy());
        }
        return all;
    }

    /** Replaces everything with the entries of a tag made by save(). */
    public void load(CompoundTag all) {
        cache.clear();
        saved.clear();
        for (String key : all.getAllKeys()) {
            saved.put(key, all.getCompound(key));
        }
    }
}
