// Stand-in for Minecraft's RenderStateShard, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

/**
 * One named piece of render state (shader, blending, culling...). Setup and clear actions are
 * kept and run on request; nothing touches GL here.
 */
public abstract class RenderStateShard {
    /**
     * Every shard built below runs this for both setup and clear, so setupRenderState and
     * clearRenderState change nothing here, unlike Minecraft, where shards set and restore render
     * state such as the shader, blending and culling.
     */
    private static final Runnable NOTHING = () -> {};

    public static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    public static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    public static final ShaderStateShard RENDERTYPE_CUTOUT_SHADER = new ShaderStateShard("rendertype_cutout");
    public static final ShaderStateShard RENDERTYPE_TRANSLUCENT_SHADER =
            new ShaderStateShard("rendertype_translucent");
    public static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER =
            new ShaderStateShard("rendertype_entity_translucent");

    public static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency");
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY =
            new TransparencyStateShard("translucent_transparency");

    /**
     * In this stub, setting this shard up changes nothing; in Minecraft its setup turns back-face
     * culling off and its clear turns it back on.
     */
    public static final CullStateShard NO_CULL = new CullStateShard(false);

    public static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard(true, true);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    public static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");

    public static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Which shader draws the vertices. */
    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String shader) {
            super("shader[" + shader + "]", NOTHING, NOTHING);
        }
    }

    /** How fragments blend with what is already drawn. */
    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    /** Whether back faces are culled. */
    public static class CullStateShard extends RenderStateShard {
        private final boolean enabled;

        public CullStateShard(boolean enabled) {
            super("cull[" + enabled + "]", NOTHING, NOTHING);
            this.enabled = enabled;
        }

        public boolean enabled() {
            return enabled;
        }
    }

    /** Which buffers (colour, depth) are written. */
    public static class WriteMaskStateShard extends RenderStateShard {
        private final boolean writeColor;
        private final boolean writeDepth;

        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            super("write_mask_state[writeColor=" + writeColor + ", writeDepth=" + writeDepth + "]",
                    NOTHING, NOTHING);
            this.writeColor = writeColor;
            this.writeDepth = writeDepth;
        }

        public boolean writeColor() {
            return writeColor;
        }

        public boolean writeDepth() {
            return writeDepth;
        }
    }

    /** Depth offsetting against z-fighting. */
    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    /** The depth comparison used. */
    public static class DepthTestStateShard extends RenderStateShard {
        private final String function;

        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]", NOTHING, NOTHING);
            this.function = function;
        }

        public String function() {
            return function;
        }
    }

    /** Line width; empty means the window-scaled default. */
    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;

        public LineStateShard(OptionalDouble width) {
            // The stub only records the width, while Minecraft's shard sets the line width when it
            // is set up.
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]",
                    NOTHING, NOTHING);
            this.width = width;
        }

        public OptionalDouble width() {
            return width;
        }
    }

    /** The texture bound while drawing. */
    public static class TextureStateShard extends RenderStateShard {
        private final net.minecraft.resources.ResourceLocation texture;

        public TextureStateShard(net.minecraft.resources.ResourceLocation texture) {
            super("texture[" + texture + "]", NOTHING, NOTHING);
            this.texture = texture;
        }

        public net.minecraft.resources.ResourceLocation texture() {
            return texture;
        }
    }
}
