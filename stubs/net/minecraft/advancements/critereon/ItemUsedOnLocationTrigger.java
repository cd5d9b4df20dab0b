// Stand-in for Minecraft's ItemUsedOnLocationTrigger, written from the mod's calls; see README.md (stubs/).
package net.minecraft.advancements.critereon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires when a player places or uses an item on a block; no vanilla advancement listens here. */
public class ItemUsedOnLocationTrigger {

    public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) {
    }
}
