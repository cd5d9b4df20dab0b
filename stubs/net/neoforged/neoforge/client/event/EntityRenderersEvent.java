// Stand-in for NeoForge's EntityRenderersEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/** Mod-bus events around entity and block entity renderers. */
public abstract class EntityRenderersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Collects the renderer provider of each entity and block entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();

        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.put(type, provider);
        }

        /** The entity renderer providers registered so far, in order. */
        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
            return java.util.Collections.unmodifiableMap(entityRenderers);
        }

        /** The block entity renderer providers registered so far, in order. */
        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> getBlockEntityRenderers() {
            return java.util.Collections.unmodifiableMap(blockEntityRenderers);
        }
    }

    /** Fired once renderers exist, so layers can be added to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap;
        private final EntityRendererProvider.Context context;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                         Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap,
                         EntityRendererProvider.Context context) {
            this.renderers = renderers;
            this.skinMap = skinMap;
            this.context = context;
        }

        /** The player models that have a renderer. */
        public Set<PlayerSkin.Model> getSkins() {
            return skinMap.keySet();
        }

        /** The player renderer for a model, or null. */
        @Nullable
        public EntityRenderer<? extends Player> getSkin(PlayerSkin.Model model) {
            return skinMap.get(model);
        }

        public Set<EntityType<?>> getEntityTypes() {
            return renderers.keySet();
        }

        /** The renderer of an entity type, or null. */
        @Nullable
        public EntityRenderer<?> getRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public EntityRendererProvider.Context getContext() {
            return context;
        }
    }
}
