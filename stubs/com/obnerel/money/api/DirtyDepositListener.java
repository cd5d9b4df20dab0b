// Stand-in for the money mod's dirty-deposit callback, written from the mod's calls; see README.md (stubs/).
package com.obnerel.money.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Told when a player banks dirty cash at an ATM. */
@FunctionalInterface
public interface DirtyDepositListener {

    void onDirtyDeposit(ServerPlayer player, BlockPos atm, long dirtyCents);
}
