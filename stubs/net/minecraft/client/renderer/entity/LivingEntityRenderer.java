// Stand-in for Minecraft's LivingEntityRenderer, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/** A renderer for living entities: a model plus a list of layers drawn over it. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final float shadowRadius;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** Adds a layer; layers draw in the order they were added. */
    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** The layers added so far. */
    public List<RenderLayer<T, M>> getLayers() {
        return List.copyOf(layers);
    }

    @Override
    public M getModel() {
        return model;
    }
}
