// Stand-in for Minecraft's ModelPart, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.NoSuchElementException;

/** A node of a model tree: named children, a pose and visibility. Its cubes are not modelled. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public boolean visible = true;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = Map.copyOf(children);
    }

    /** The child of that name; throws when there is none. */
    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    /** Draws this part and its children (when visible); draws nothing here. */
    public void render(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay) {
        render(pose, consumer, packedLight, packedOverlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int packedLight, int packedOverlay, int color) {
    }
}
