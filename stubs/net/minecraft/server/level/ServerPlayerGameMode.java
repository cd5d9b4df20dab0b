// Stand-in for Minecraft's ServerPlayerGameMode, written from the mod's calls; see README.md (stubs/).
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A server player's game mode and its block breaking. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    @Nullable
    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    /** Switches mode and sets the abilities of that mode; false when it was the mode already. */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        setGameModeForPlayer(type, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType type, @Nullable GameType previous) {
        this.previousGameModeForPlayer = previous;
        this.gameModeForPlayer = type;
        var a = player.getAbilities();
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.instabuild = type == GameType.CREATIVE;
        a.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.mayBuild = !type.isBlockPlacingRestricted();
        if (!a.mayfly) a.flying = false;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public boolean isSurvival() {
        return gameModeForPlayer.isSurvival();
    }

    /**
     * Breaks a block as this player: spectators, adventure players who may not build and players
     * whose held item cannot attack the block cannot.
     * The block's playerWillDestroy runs, then onDestroyedByPlayer removes it; in survival the tool
     * wears and, with the right tool, playerDestroy drops the loot.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (gameModeForPlayer == GameType.SPECTATOR) return false;
        if (gameModeForPlayer == GameType.ADVENTURE && !player.mayBuild()) return false;
        if (!player.getMainHandItem().getItem().canAttackBlock(state, level, pos, player)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState willDestroy = block.playerWillDestroy(level, pos, state, player);
        if (player.getAbilities().instabuild) {
            removeBlock(level, pos, willDestroy, false);
            return true;
        }
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        boolean canHarvest = player.hasCorrectToolForDrops(willDestroy);
        tool.mineBlock(level, willDestroy, pos, player);
        boolean removed = removeBlock(level, pos, willDestroy, canHarvest);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, willDestroy, be, used);
        return true;
    }

    private boolean removeBlock(ServerLevel level, BlockPos pos, BlockState state, boolean canHarvest) {
        boolean removed = state.onDestroyedByPlayer(level, pos, player, canHarvest, level.getFluidState(pos));
        if (removed) state.getBlock().destroy(level, pos, state);
        return removed;
    }
}
