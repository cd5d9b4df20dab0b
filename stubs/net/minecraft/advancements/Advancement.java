// Stand-in for Minecraft's Advancement, written from the mod's calls; see README.md (stubs/).
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its parent and the names of its criteria (all must be granted for it to be done). */
public record Advancement(Optional<ResourceLocation> parent, List<String> criteria) {
}
