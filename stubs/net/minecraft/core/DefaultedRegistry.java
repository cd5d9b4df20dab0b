// Stand-in for Minecraft's DefaultedRegistry, written from the mod's calls; see README.md (stubs/).
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry that answers an unknown id with its default value (e.g. air). */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
