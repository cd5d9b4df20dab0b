// Stand-in for Minecraft's Sheets, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Render types for drawing block-atlas quads outside the chunk renderer. */
public class Sheets {
    /** The block atlas texture. */
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.entityCutout(BLOCK_ATLAS);
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.create("item_entity_translucent_cull",
            com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
            com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, true,
            RenderType.CompositeState.builder()
                    .setTextureState(new RenderStateShard.TextureStateShard(BLOCK_ATLAS))
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .createCompositeState(true));

    private Sheets() {}

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
