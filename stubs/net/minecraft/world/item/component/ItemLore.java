// Stand-in for Minecraft's ItemLore, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Extra tooltip lines of a stack. */
public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    public static final Codec<ItemLore> CODEC = ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines);

    public ItemLore(List<Component> lines) {
        this(List.copyOf(lines), List.copyOf(lines));
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> next = new java.util.ArrayList<>(lines);
        next.add(line);
        return new ItemLore(next);
    }
}
