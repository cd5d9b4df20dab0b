/*
 * Every 600th overworld tick, each non-spectator player standing in a village prompts an attempt
 * to seat one launderer near that village's bell. The attempt stops if no bell is found, the
 * residents registry already holds a launderer for it, too few villagers live around it, or a live
 * launderer is found within 64 blocks. Otherwise up to 12 random spots are tried, and the first
 * suitable one gets a citizen that is spawned, anchored to the bell, hired and recorded in the
 * registry.
 */
package com.obnerel.streettrade.laundering;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Periodically seats a launderer in villages that players are walking and
 * that have enough villagers. One at most per village, checked both in the
 * residents registry and by scanning for live launderers.
 */
@EventBusSubscriber(modid = "streettrade")
public final class LaundererSpawner {

    /**
     * At 20 ticks per second, 600 ticks is half a minute between passes.
     */
    private static final int INTERVAL = 600;
    private static final int VILLAGE_RADIUS = 64;
    private static final int SPAWN_RADIUS = 20;
    private static final int MIN_PLAYER_DISTANCE = 12;
    private static final int MAX_HEIGHT_OFFSET = 12;

    private LaundererSpawner() {}

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % INTERVAL != 0) return;

        for (ServerPlayer player : level.players()) {
            // Several players in one village each call topUp, but after one success the registry
            // check stops further spawns there.
            if (player.isSpectator() || !level.isVillage(player.blockPosition())) continue;
            topUp(level, player.blockPosition());
        }
    }

    /** Tries to seat a launderer in {@code near}'s village; true on success. */
    public static boolean topUp(ServerLevel level, BlockPos near) {
        Optional<BlockPos> bell = CustomerSpawner.villageBell(level, near);
        if (bell.isEmpty()) return false;
        BlockPos home = bell.get();
        if (VillageResidents.get(level).holder("launderer", home) != null) return false;
        if (CustomerSpawner.villagersAround(level, home) < Config.LAUNDERER_MIN_VILLAGERS.get()) return false;
        if (!CitizenAPI.find(level, new AABB(home).inflate(VILLAGE_RADIUS),
                StreetPeople.LAUNDERER).isEmpty()) return false;

        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < 12; attempt++) {
            // nextInt(41) gives 0..40, so subtracting 20 yields an offset in -20..20 around the
            // bell.
            int x = home.getX() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = home.getZ() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            // Skipping unloaded columns keeps the heightmap and block reads below on loaded
            // chunks.
            if (!level.hasChunkAt(new BlockPos(x, home.getY(), z))) continue;
            // The heightmap returns the first free y above the highest non-leaf motion-blocking
            // block, so pos is where the feet stand.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - home.getY()) > MAX_HEIGHT_OFFSET) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // The spot needs a sturdy floor top, two air blocks for the body, no fluid in the
            // floor block, and no player within 12 blocks.
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    || !level.getBlockState(pos).isAir()
                    || !level.getBlockState(pos.above()).isAir()
                    || !level.getFluidState(pos.below()).isEmpty()
                    || level.getNearestPlayer(x + 0.5, y, z + 0.5, MIN_PLAYER_DISTANCE, false) != null) {
                continue;
            }
            CitizenEntity launderer = StreetPeople.spawn(level, pos, StreetPeople.LAUNDERER);
            if (launderer == null) return false;
            // Anchoring to the bell makes Launderer.died release the same slot that fill records
            // here.
            CitizenAPI.setAnchor(launderer, home);
            Launderer.hire(launderer);
            VillageResidents.get(level).fill("launderer", home, launderer.getUUID());
            return true;
        }
        // All 12 tries were rejected; a later pass retries.
        return false;
    }
}
