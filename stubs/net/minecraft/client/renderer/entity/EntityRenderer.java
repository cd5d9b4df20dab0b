// Stand-in for Minecraft's EntityRenderer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; subclasses name the texture, drawing itself is a no-op here. */
public abstract class EntityRenderer<T extends Entity> {
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    /** The texture the entity is drawn with. */
    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }
}
