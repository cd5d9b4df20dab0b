// Stand-in for Minecraft's AdvancementHolder, written from the mod's calls; see README.md (stubs/).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement with its id. */
public record AdvancementHolder(ResourceLocation id, Advancement value) {

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AdvancementHolder h && id.equals(h.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
