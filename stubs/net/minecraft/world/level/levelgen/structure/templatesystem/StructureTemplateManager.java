// Stand-in for Minecraft's StructureTemplateManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The structure templates by id. No template files are read here; templates are added by code. */
public class StructureTemplateManager {

    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return Optional.ofNullable(templates.get(id));
    }

    /** The template under the id, made empty if there is none. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, k -> new StructureTemplate());
    }

    public void register(ResourceLocation id, StructureTemplate template) {
        templates.put(id, template);
    }
}
