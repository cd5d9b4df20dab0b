// Stand-in for Minecraft's ItemProperties, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** The registry of item model properties, per item and property id. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {}

    /** Registers a property on one item. */
    public static ClampedItemPropertyFunction register(Item item, ResourceLocation id,
                                                       ClampedItemPropertyFunction property) {
        synchronized (PROPERTIES) {
            PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(id, property);
        }
        return property;
    }

    /** The property registered on an item under an id, or null. */
    @Nullable
    public static ItemPropertyFunction getProperty(Item item, ResourceLocation id) {
        synchronized (PROPERTIES) {
            Map<ResourceLocation, ItemPropertyFunction> forItem = PROPERTIES.get(item);
            return forItem == null ? null : forItem.get(id);
        }
    }
}
