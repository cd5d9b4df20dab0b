// Stand-in for NeoForge's RegisterGuiLayersEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Mod-bus event for adding HUD layers. The layer order starts as the vanilla layers (which draw
 * nothing here); new layers go above or below a named one, or at either end.
 */
public class RegisterGuiLayersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : VanillaGuiLayers.ALL) layers.add(new Entry(id, (graphics, delta) -> {}));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(0, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(layers.size(), id, layer);
    }

    /** Every layer, bottom to top. */
    public List<Entry> getLayers() {
        return List.copyOf(layers);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) return i;
        }
        throw new IllegalArgumentException("Cannot find layer " + id);
    }

    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Entry entry : layers) {
            if (entry.id().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        }
        layers.add(index, new Entry(id, layer));
    }

    /** One named layer. */
    public record Entry(ResourceLocation id, LayeredDraw.Layer layer) {
    }
}
