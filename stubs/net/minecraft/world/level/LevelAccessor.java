// Stand-in for Minecraft's LevelAccessor, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTicks;

/** Read and write access to a level. */
public interface LevelAccessor extends LevelReader {

    /** Sets a block; flags are Block.UPDATE_* bits. True when the block changed. */
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft);

    boolean addFreshEntity(Entity entity);

    @Nullable
    MinecraftServer getServer();

    RandomSource getRandom();

    long getGameTime();

    long getDayTime();

    LevelTicks<Block> getBlockTicks();

    /** Asks for Block.tick at the position after a delay in ticks. */
    default void scheduleTick(BlockPos pos, Block block, int delay) {
        getBlockTicks().schedule(pos, block, getGameTime() + delay);
    }

    /** Asks for Block.tick at the position after a delay, ordered by priority among same-tick ones. */
    default void scheduleTick(BlockPos pos, Block block, int delay, net.minecraft.world.ticks.TickPriority priority) {
        getBlockTicks().schedule(pos, block, getGameTime() + delay, priority);
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(2.0f);
    }

    /** Plays a sound; nothing plays here. */
    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(player, pos, sound, source, 1.0f, 1.0f);
    }

    /** A client-side effect event (particles, sounds); nothing happens here. */
    default void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    /** Tells the neighbours of a position that its block changed. */
    default void blockUpdated(BlockPos pos, Block block) {
    }
}
