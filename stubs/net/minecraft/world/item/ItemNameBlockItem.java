// Stand-in for Minecraft's ItemNameBlockItem, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** A block item named after the item rather than its block (seeds). */
public class ItemNameBlockItem extends BlockItem {

    public ItemNameBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public String getDescriptionId() {
        return itemDescriptionId();
    }

    private String itemDescriptionId() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
