// Stand-in for NeoForge's CanPlayerSleepEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Posted when a player tries to sleep; a non-null problem refuses the bed. */
public class CanPlayerSleepEvent extends PlayerEvent {
    private final ServerPlayer serverPlayer;
    private final BlockPos pos;
    private final Player.BedSleepingProblem vanillaProblem;
    private Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, Player.BedSleepingProblem problem) {
        super(player);
        this.serverPlayer = player;
        this.pos = pos;
        this.vanillaProblem = problem;
        this.problem = problem;
    }

    @Override
    public ServerPlayer getEntity() {
        return serverPlayer;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Player.BedSleepingProblem getVanillaProblem() {
        return vanillaProblem;
    }

    /** The problem that refuses the bed, or null if the player may sleep. */
    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
