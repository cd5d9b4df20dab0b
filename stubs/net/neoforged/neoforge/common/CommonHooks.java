// Stand-in for NeoForge's CommonHooks, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Hooks that post NeoForge's events from game code. */
public class CommonHooks {

    /** Posts a right-click-block event on the game bus and returns it with what listeners decided. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec));
    }

    private CommonHooks() {
    }
}
