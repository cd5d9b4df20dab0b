// Stand-in for NeoForge's INBTSerializable, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.HolderLookup;

/** An object that saves itself to a tag and loads itself back. */
public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
    T serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, T nbt);
}
