package com.obnerel.streettrade.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that can present itself as a machine panel.
 * Implementing {@link #machineView} is the whole job of putting a machine
 * on the panel GUI.
 */
public interface MachineHost {

    /** The panel face for this machine, or null when it is not usable now. */
    @Nullable MachineView machineView(ServerLevel level, BlockPos pos);

    /**
     * A held stack goes in by hand as through the panel: the part the panel takes is used up, and
     * a stack it takes none of falls through to the default interaction (the screen).
     */
    default ItemInteractionResult insertByHand(ItemStack stack, Level level, BlockPos pos, Player player) {
        MachineView view = !stack.isEmpty() && level instanceof ServerLevel server ? machineView(server, pos) : null;
        int taken = view != null && player instanceof ServerPlayer serverPlayer
                ? view.insert(stack.copy(), serverPlayer) : 0;
        if (taken <= 0) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        stack.consume(taken, player);
        return ItemInteractionResult.CONSUME;
    }
}
