// Stand-in for Minecraft's Minecraft, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The client singleton. It starts with no level, player or screen (the title state); those are
 * public fields that whatever drives the client sets. The window is 854 x 480 at GUI scale 2.
 */
public class Minecraft {
    private static Minecraft instance;

    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public HitResult hitResult;
    public final Font font = new Font();
    public final Options options = new Options();

    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = emptyResources();

    private Minecraft() {
        window.setGuiScale(2.0);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Replaces the open screen (null closes it); the new screen is initialised to the GUI size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) old.removed();
        this.screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** The client resources; no resource packs are loaded here, so it holds nothing. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * A resource manager with no resources: every method answers with an empty value of its return
     * type (empty Optional, collection, map or stream; false; 0; otherwise null).
     */
    private static ResourceManager emptyResources() {
        return (ResourceManager) Proxy.newProxyInstance(ResourceManager.class.getClassLoader(),
                new Class<?>[] {ResourceManager.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "EmptyResourceManager";
                        default: break;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == Optional.class) return Optional.empty();
                    if (type == List.class || type == Collection.class) return List.of();
                    if (type == Set.class) return Set.of();
                    if (type == Map.class) return Map.of();
                    if (type == Stream.class) return Stream.empty();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    if (type == float.class) return 0.0F;
                    if (type == double.class) return 0.0;
                    return null;
                });
    }
}
