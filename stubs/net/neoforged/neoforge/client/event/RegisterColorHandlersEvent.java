// Stand-in for NeoForge's RegisterColorHandlersEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;

/** Mod-bus events for registering tint handlers. */
public abstract class RegisterColorHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    /** Registers item tint handlers into the client's item colours. */
    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;

        public Item(ItemColors itemColors) {
            this.itemColors = itemColors;
        }

        public ItemColors getItemColors() {
            return itemColors;
        }

        /** Uses {@code color} for every listed item. */
        public void register(ItemColor color, ItemLike... items) {
            itemColors.register(color, items);
        }
    }
}
