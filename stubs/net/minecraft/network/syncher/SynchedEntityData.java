// Stand-in for Minecraft's SynchedEntityData, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An entity's synched values, in slots defined once per class. Here nothing is sent; the values are
 * kept and a changed value marks the data dirty.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private static final int MAX_ID = 254;

    private final Object holder;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Object holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    /**
     * The next free slot for {@code owner}: slots continue after those of the nearest superclass
     * that defined any.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_COUNTS.containsKey(owner)) {
            id = ID_COUNTS.get(owner) + 1;
        } else {
            int base = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_COUNTS.containsKey(c)) {
                    base = ID_COUNTS.get(c) + 1;
                    break;
                }
            }
            id = base;
        }
        if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
        ID_COUNTS.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown synched data key " + key.id() + " for " + holder);
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    /** Stores {@code value}; a changed value (or {@code force}) marks the data dirty. */
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            dirty = true;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    private static final class DataItem<T> {
        T value;

        DataItem(T value) {
            this.value = value;
        }
    }

    /** Collects the slots' first values while an entity is made. */
    public static class Builder {
        private final Object holder;
        private final DataItem<?>[] items;

        public Builder(Object holder) {
            this.holder = holder;
            Integer count = null;
            for (Class<?> c = holder.getClass(); c != null && count == null; c = c.getSuperclass()) {
                count = ID_COUNTS.get(c);
            }
            this.items = new DataItem<?>[count == null ? 0 : count + 1];
        }

        /** Gives slot {@code key} its first value; each slot is defined once. */
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            if (id >= items.length) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + items.length + ")");
            if (items[id] != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items[id] = new DataItem<>(value);
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    throw new IllegalStateException("Entity " + holder.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(holder, items);
        }
    }
}
