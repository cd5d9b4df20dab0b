package com.obnerel.streettrade.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that can present itself as a machine panel.
 * Implementing {@link #machineView} is the whole job of putting a machine
 * on the panel GUI.
 */
public interface MachineHost {

    /** The panel face for this machine, or null when it is not usable now. */
    @Nullable MachineView machineView(ServerLevel level, BlockPos pos);
}
