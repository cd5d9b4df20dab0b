// Stand-in for NeoForge's AttachmentType, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A kind of data that can be attached to entities and other holders: how to make its default
 * value, how it saves, and whether it is copied to the new player on death.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final Codec<T> codec;
    private final boolean nbtSerializable;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.nbtSerializable = builder.nbtSerializable;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** A type whose values are made by the supplier and not saved unless a serializer is given. */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A type whose values save and load themselves. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        Builder<S> b = new Builder<>(defaultValue);
        b.nbtSerializable = true;
        return b;
    }

    /** A fresh default value. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** A fresh default value for the holder (an entity, a level...); the holder is not used here. */
    public T createDefault(Object holder) {
        return createDefault();
    }

    /** Whether values of this type are saved with their holder. */
    public boolean isSerializable() {
        return nbtSerializable || codec != null;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** The codec given with {@link Builder#serialize(Codec)}, or null. */
    public Codec<T> codec() {
        return codec;
    }

    /**
     * Saves a value of a self-saving type (see {@link #serializable}); null for other types (a
     * codec type is saved by whoever holds the matching ops, through {@link #codec()}).
     */
    public Tag write(Object value, HolderLookup.Provider provider) {
        return nbtSerializable ? ((INBTSerializable<?>) value).serializeNBT(provider) : null;
    }

    /** Makes a default value and loads it from the tag, for a self-saving type; null for other types. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public T read(Object holder, Tag tag, HolderLookup.Provider provider) {
        if (!nbtSerializable) return null;
        T value = createDefault(holder);
        ((INBTSerializable) value).deserializeNBT(provider, tag);
        return value;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private boolean nbtSerializable;
        private boolean copyOnDeath;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** Saves values with the codec. */
        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** Copies the value to the new player when a player dies and respawns. */
        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
