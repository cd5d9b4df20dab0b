// Stand-in for Minecraft's ModelManager, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.resources.model;

import java.util.List;

/**
 * The baked models by id. Nothing is baked on this side (no resources are loaded), so every id
 * gives the missing model, which has no quads.
 */
public class ModelManager {
    private final BakedModel missing = (state, side, random) -> List.of();

    public BakedModel getModel(ModelResourceLocation id) {
        return missing;
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}
