// Stand-in for Minecraft's RenderType, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * A render state bundle: vertex format, primitive mode, buffer size and the state shards that
 * {@link CompositeState} collects. Types are plain value holders; nothing is drawn.
 */
public abstract class RenderType extends RenderStateShard {
    /**
     * Only the shader shard is set, so states() lists a single shard here, whereas Minecraft's
     * cutout type also carries the block atlas texture and lightmap shards.
     */
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, false,
            CompositeState.builder().setShaderState(RENDERTYPE_CUTOUT_SHADER).createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true,
            CompositeState.builder().setShaderState(RENDERTYPE_TRANSLUCENT_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    /** A type built from a composite state; setup and clear run each of its shards. */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new Composite(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    /** The translucent entity type for a texture, one per texture. */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        synchronized (ENTITY_TRANSLUCENT) {
            // This lists fewer shards than Minecraft's entity translucent type, which also turns
            // on the lightmap and overlay.
            return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> create("entity_translucent",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                    CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                            .setTextureState(new TextureStateShard(t))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                            .setCullState(NO_CULL)
                            .createCompositeState(true)));
        }
    }

    /** The cutout entity type for a texture, one per texture. */
    public static RenderType entityCutout(ResourceLocation texture) {
        synchronized (ENTITY_CUTOUT) {
            return ENTITY_CUTOUT.computeIfAbsent(texture, t -> create("entity_cutout",
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    CompositeState.builder().setShaderState(RENDERTYPE_CUTOUT_SHADER)
                            .setTextureState(new TextureStateShard(t))
                            .createCompositeState(true)));
        }
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /** A render type made by {@link #create}. */
    private static final class Composite extends RenderType {
        private final CompositeState state;

        Composite(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                  boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    /** The shards a composite type is made of, collected by {@link CompositeStateBuilder}. */
    public static final class CompositeState {
        final List<RenderStateShard> states;
        private final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) {
            this.states = Collections.unmodifiableList(states);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        /** The shards, in the order they are set up. */
        public List<RenderStateShard> states() {
            return states;
        }

        public boolean outline() {
            return outline;
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + ", outline=" + outline + "]";
        }

        /** Collects one shard of each kind; unset kinds are simply absent. */
        public static final class CompositeStateBuilder {
            private TextureStateShard textureState;
            private ShaderStateShard shaderState;
            private TransparencyStateShard transparencyState;
            private DepthTestStateShard depthTestState;
            private CullStateShard cullState;
            private LayeringStateShard layeringState;
            private WriteMaskStateShard writeMaskState;
            private LineStateShard lineState;

            CompositeStateBuilder() {}

            public CompositeStateBuilder setTextureState(TextureStateShard state) {
                this.textureState = state;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard state) {
                this.shaderState = state;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
                this.transparencyState = state;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
                this.depthTestState = state;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard state) {
                this.cullState = state;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
                this.layeringState = state;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
                this.writeMaskState = state;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard state) {
                this.lineState = state;
                return this;
            }

            /** The collected shards; {@code outline} marks types that also draw entity outlines. */
            public CompositeState createCompositeState(boolean outline) {
                List<RenderStateShard> states = new ArrayList<>();
                for (RenderStateShard shard : new RenderStateShard[] {textureState, shaderState,
                        transparencyState, depthTestState, cullState, layeringState, writeMaskState,
                        lineState}) {
                    // Minecraft's builder starts each kind at a default shard, such as no texture
                    // or no transparency, so its list always holds every kind. Skipping nulls here
                    // differs from that: a type lists only the shards that were set.
                    if (shard != null) states.add(shard);
                }
                return new CompositeState(states, outline);
            }
        }
    }
}
