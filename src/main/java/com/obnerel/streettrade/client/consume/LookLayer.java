/*
 * Paints extra "look" overlays on a player's head, built from the player's own skin where
 * possible. render takes the player's bit mask from ClientLooks and gets a cached Face for the
 * skin texture and hat visibility. For each set bit it asks texture() for an id and draws it on
 * the head part, and on the hat part too when the face map says the hat covers the face. A face
 * map is read from a copy of the skin taken back off the GPU, and failed reads are retried on a
 * doubling backoff. Each look's DynamicTexture is registered the first time it is drawn, and
 * clear() queues the reset of all shared caches on the render thread.
 */
package com.obnerel.streettrade.client.consume;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * Draws the looks set in {@link ClientLooks} over a player's head.
 *
 * <p>When the skin can be read, each look is built from the skin's own face
 * and registered as a dynamic texture. When it cannot, the looks fall back to
 * flat textures from the mod's assets, and red eyes are built from the
 * default Steve face map.
 *
 * <p>Faces are cached by skin texture id together with whether the hat layer
 * is visible.
 */
public class LookLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The looks, with their {@link ClientLooks} bits and asset names. */
    private enum Look {
        /**
         * Declaration order is the draw order in render, so later looks are layered over earlier
         * ones. Each flag is a single bit tested with &; for example, mask 66 (64|2) draws PALE
         * and then PUPILS.
         */
        PALE("pale", 64, FaceMap::pale),
        EYE_RINGS("eye_rings", 32, FaceMap::eyeRings),
        DECAY("decay", 128, FaceMap::decay),
        RED_EYES("red_eyes", 1, FaceMap::redEyes),
        PUPILS("pupils", 2, FaceMap::pupils),
        NOSE("nose_powder", 4, FaceMap::nose),
        SWEAT("sweat", 8, FaceMap::sweat);

        /** Asset name, also part of the dynamic texture id. */
        final String name;
        /** The {@link ClientLooks} bit. */
        final int flag;
        /** Builds this look's pixels from a face map. */
        final Function<FaceMap, int[]> maker;
        /** The flat texture used when the skin has no face map. */
        final ResourceLocation fallback;

        Look(String name, int flag, Function<FaceMap, int[]> maker) {
            this.name = name;
            this.flag = flag;
            this.maker = maker;
            // The fallback id is fixed here; for example, "nose_powder" gives
            // streettrade:textures/entity/consume/nose_powder.png.
            this.fallback = ResourceLocation.fromNamespaceAndPath(
                    "streettrade", "textures/entity/consume/" + name + ".png");
        }
    }

    /** Backoff for failed skin reads: the first wait and the longest one, in milliseconds. */
    private static final long RETRY_MS = 5000, MAX_RETRY_MS = 300_000;

    /**
     * The hat state is part of the key because read() builds the map with the hat flag, so one
     * skin can have two cached faces.
     */
    private record Key(ResourceLocation skin, boolean hat) {}

    private static final class Face {
        final Key key;

        /** {@code null} = not loaded yet, or this skin has no readable face. */
        @Nullable FaceMap map;
        /** Failed reads are retried on a doubling backoff. */
        long retryAt;
        /**
         * retryAt starts at 0, so a new face is read when it is first seen; wait is the delay
         * added after the next failure.
         */
        long wait = RETRY_MS;

        /** Registered the first time a look is drawn on this face. */
        final Map<Look, ResourceLocation> textures = new EnumMap<>(Look.class);

        Face(Key key) {
            this.key = key;
        }
    }

    /**
     * The most faces kept; past it the least recently used face is evicted and
     * its {@link DynamicTexture}s are released.
     */
    static final int MAX_FACES = 64;

    /**
     * The true flag selects access order, so get() moves a face to the end and the eldest entry is
     * the least recently drawn one. removeEldestEntry runs after each put, so the 65th distinct
     * key releases the oldest face's textures and then drops that face.
     */
    private static final LinkedHashMap<Key, Face> FACES =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Key, Face> eldest) {
                    if (size() > MAX_FACES) {
                        release(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };

    /** Whether each fallback texture exists in the resources. */
    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();

    /**
     * Built once from FaceMap.STEVE and shared by every face that has no map; only clear() resets
     * it.
     */
    @Nullable private static ResourceLocation steveRedEyes;

    public LookLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTick, float age, float headYaw, float headPitch) {
        // A zero mask means no looks, so no face is fetched or read.
        int mask = ClientLooks.get(player.getId());
        if (mask == 0 || player.isInvisible()) return;

        ModelPart head = getParentModel().head;
        if (!head.visible) return;

        ModelPart hat = getParentModel().hat;
        // Fetching the face can also run a pending skin read, so face.map may change from null to
        // loaded during this call.
        Face face = face(new Key(player.getSkin().texture(), hat.visible));
        // The looks are also drawn on the hat layer when it is shown and the
        // face map says the hat covers the face.
        boolean hatted = hat.visible && face.map != null && face.map.hatCovers();

        for (Look look : Look.values()) {
            // Unset bits are skipped; a null texture (no map and no fallback asset) is skipped as
            // well.
            if ((mask & look.flag) == 0) continue;
            ResourceLocation texture = texture(face, look);
            if (texture == null) continue;
            // Each look is its own translucent draw with the same pose and light as the player
            // model.
            head.render(pose, buffers.getBuffer(RenderType.entityTranslucent(texture)),
                    light, OverlayTexture.NO_OVERLAY);
            if (hatted) {
                hat.render(pose, buffers.getBuffer(RenderType.entityTranslucent(texture)),
                        light, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /** The face for this skin and hat state, created empty on first sight and
     *  read when its backoff allows. A failed read leaves the map empty until
     *  the next retry time. */
    private static Face face(Key key) {
        Face face = FACES.get(key);
        if (face == null) {
            face = new Face(key);
            // put() can evict the least recently used face and release its textures.
            FACES.put(key, face);
        }

        long time = System.currentTimeMillis();
        // With a 5000 ms start, successive failures wait 5, 10, 20, 40, 80 and 160 seconds, then
        // 300 seconds each time (160 doubled is 320, capped at MAX_RETRY_MS).
        if (face.map == null && time >= face.retryAt) {
            face.map = read(key.skin(), key.hat());
            if (face.map == null) {
                face.retryAt = time + face.wait;
                face.wait = Math.min(MAX_RETRY_MS, face.wait * 2);
            }
        }
        return face;
    }

    /** The texture to draw this look with: one built from the skin's face, the
     *  Steve red eyes, or the fallback asset. {@code null} if the face has no
     *  map and the fallback asset does not exist. */
    @Nullable
    private static ResourceLocation texture(Face face, Look look) {
        // Nothing goes into face.textures on this path, so release() never frees the fallback
        // assets or the shared Steve texture.
        if (face.map == null) {
            if (look == Look.RED_EYES) {
                if (steveRedEyes == null) {
                    steveRedEyes = register("dynamic/consume/red_eyes/steve", look, FaceMap.STEVE);
                }
                return steveRedEyes;
            }
            Minecraft mc = Minecraft.getInstance();
            // Whether the asset exists is cached per id, so the resource manager is asked once
            // until clear(); a missing asset gives null.
            return PRESENT.computeIfAbsent(look.fallback,
                            id -> mc.getResourceManager().getResource(id).isPresent())
                    ? look.fallback : null;
        }
        ResourceLocation texture = face.textures.get(look);
        // Only looks actually drawn on a face get a texture, and each is registered at most once
        // while the face stays cached.
        if (texture == null) {
            texture = register(name(face.key, look), look, face.map);
            face.textures.put(look, texture);
        }
        return texture;
    }

    /** A texture path for this look, skin and hat state. The skin id is reduced
     *  to path-safe characters. */
    static String name(Key key, Look look) {
        // For example, skin minecraft:skins/ab12 with PALE and the hat shown gives
        // dynamic/consume/pale/minecraft/skins/ab12/hat. Any character outside a-z, 0-9, '/', '.',
        // '_' and '-' becomes '_'.
        String skin = (key.skin().getNamespace() + "/" + key.skin().getPath())
                .replaceAll("[^a-z0-9/._-]", "_");
        return "dynamic/consume/" + look.name + "/" + skin + (key.hat() ? "/hat" : "/bare");
    }

    private static ResourceLocation register(String path, Look look, FaceMap map) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("streettrade", path);
        // The pixel array is read row by row as 256 by 256, at index y*256+x, so it must hold at
        // least 65536 values.
        int[] pixels = map.onHat(look.maker.apply(map));
        NativeImage image = new NativeImage(FaceMap.SIZE, FaceMap.SIZE, true);
        for (int y = 0; y < FaceMap.SIZE; y++) {
            for (int x = 0; x < FaceMap.SIZE; x++) {
                image.setPixelRGBA(x, y, pixels[y * FaceMap.SIZE + x]);
            }
        }
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(image));
        return id;
    }

    private static void release(Face face) {
        for (ResourceLocation id : face.textures.values()) {
            // Clearing the map afterwards means a later draw of this face would register its
            // textures again.
            Minecraft.getInstance().getTextureManager().release(id);
        }
        face.textures.clear();
    }

    /**
     * Releases every face texture and forgets all cached faces and lookups.
     */
    public static void clear() {
        // The textures belong to the render thread.
        RenderSystem.recordRenderCall(() -> {
            // FACES.clear() does not go through removeEldestEntry, so each face's textures are
            // released here first.
            for (Face face : FACES.values()) release(face);
            FACES.clear();
            // Asset existence is looked up again on the next draw.
            PRESENT.clear();
            if (steveRedEyes != null) {
                Minecraft.getInstance().getTextureManager().release(steveRedEyes);
                // Nulled so that texture() rebuilds the Steve red eyes the next time they are
                // needed.
                steveRedEyes = null;
            }
        });
    }

    // ---- reading the skin ----

    /** @return {@code null} if the skin could not be read. */
    @Nullable
    private static FaceMap read(ResourceLocation skin, boolean hat) {
        NativeImage image = download(skin);
        if (image == null) return null;
        try {
            // For example, a 128-pixel skin gives scale 2, so each 64x64 grid point takes the
            // top-left pixel of a 2x2 block.
            int scale = image.getWidth() / 64; // larger skins are sampled on the 64x64 grid
            return FaceMap.of((x, y) -> image.getPixelRGBA(x * scale, y * scale), hat);
        } finally {
            // The copy is only needed while sampling, so it is closed even if FaceMap.of throws.
            image.close();
        }
    }

    /**
     * The skin texture, copied back from the GPU. {@code null} unless it is
     * square and a multiple of 64 pixels wide.
     */
    @Nullable
    private static NativeImage download(ResourceLocation skin) {
        try {
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(skin);
            // Any RuntimeException from these GL steps is caught below and gives null, which makes
            // face() schedule a retry.
            RenderSystem.assertOnRenderThread();
            GlStateManager._bindTexture(texture.getId());
            int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            // 64x64 and 128x128 pass; 64x32, 96x96 and anything under 64 pixels wide give null.
            if (width < 64 || width != height || width % 64 != 0) return null;
            NativeImage image = new NativeImage(width, height, false);
            // Copies mip level 0 of the texture bound above into the new image.
            image.downloadTexture(0, false);
            return image;
        } catch (RuntimeException e) {
            return null; // not readable now; retried after the backoff
        }
    }

}
