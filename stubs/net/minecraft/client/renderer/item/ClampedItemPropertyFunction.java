// Stand-in for Minecraft's ClampedItemPropertyFunction, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** An item model property whose value is clamped to 0..1 when read. */
@FunctionalInterface
public interface ClampedItemPropertyFunction extends ItemPropertyFunction {
    /** The raw value. */
    float unclampedCall(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed);

    @Override
    default float call(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
        float value = unclampedCall(stack, level, entity, seed);
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }
}
