// Stand-in for Minecraft's ResourceManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The loaded resource packs (data or assets): files by id. */
@FunctionalInterface
public interface ResourceManager {

    /** The file under the id, or empty when no pack has it. */
    Optional<Resource> getResource(ResourceLocation id);
}
