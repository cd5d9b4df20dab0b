// Stand-in for Minecraft's ServerAdvancementManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The loaded advancements by id. */
public class ServerAdvancementManager {

    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Adds or replaces an advancement (the data loader calls this). */
    public void add(ResourceLocation id, AdvancementHolder advancement) {
        advancements.put(id, advancement);
    }
}
