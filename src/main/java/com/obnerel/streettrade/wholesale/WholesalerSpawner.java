/*
 * Every 600 game ticks in the overworld, each non-spectating player standing in a village triggers
 * one attempt to place a wholesaler near that village's bell. The attempt runs a chain of gates: a
 * bell must be found, no wholesaler may be recorded for it or present nearby, enough villagers
 * must live around it, and the player's supplier level must be high enough. It then samples up to
 * 12 random columns for a standing spot. On success the citizen is anchored to the bell, passed to
 * Wholesaler.hire, recorded as the bell's wholesaler and given the book taken from the residents
 * data.
 */
package com.obnerel.streettrade.wholesale;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.supplier.Supplier;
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
 * Tops up one wholesaler per village bell while a player is in the village,
 * once the village has enough villagers and the player's best supplier
 * level clears the configured bar.
 */
@EventBusSubscriber(modid = "streettrade")
public final class WholesalerSpawner {

    private static final int INTERVAL = 600;
    private static final int VILLAGE_RADIUS = 64;
    private static final int SPAWN_RADIUS = 20;
    private static final int MIN_PLAYER_DISTANCE = 12;
    /** Max ascent/descent off the home block's height when dropping a wholesaler. */
    private static final int MAX_HEIGHT_OFFSET = 12;

    private WholesalerSpawner() {}

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        // Fires only on ticks that are exact multiples of 600, which is once every 30 seconds at
        // 20 ticks per second.
        if (level.getGameTime() % INTERVAL != 0) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !level.isVillage(player.blockPosition())) continue;
            topUp(level, player.blockPosition(), player);
        }
    }

    /** Place one wholesaler near {@code target} for {@code player}, if the gates open. */
    public static boolean topUp(ServerLevel level, BlockPos target, ServerPlayer player) {
        Optional<BlockPos> belfry = CustomerSpawner.villageBell(level, target);
        if (belfry.isEmpty()) return false;
        BlockPos home = belfry.get();
        VillageResidents residents = VillageResidents.get(level);
        // Skips when the residents data already names a holder of the wholesaler slot for this
        // bell.
        if (residents.holder("wholesaler", home) != null) return false;
        if (CustomerSpawner.villagersAround(level, home)
                < Config.WHOLESALER_MIN_VILLAGERS.get()) return false;
        // Also skips when a live wholesaler citizen stands within 64 blocks of the bell, even if
        // none is recorded.
        if (!CitizenAPI.find(level, new AABB(home).inflate(VILLAGE_RADIUS),
                StreetPeople.WHOLESALER).isEmpty()) return false;
        if (Supplier.bestLevel(level, home, player) < Config.WHOLESALER_MIN_LEVEL.get()) return false;

        RandomSource random = level.getRandom();
        for (int attempts = 0; attempts < 12; attempts++) {
            // nextInt(41) gives 0 to 40, and subtracting 20 gives an offset of -20 to 20, so
            // samples fall in a 41 by 41 square centred on the bell.
            int x = home.getX() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = home.getZ() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            if (!level.hasChunkAt(new BlockPos(x, home.getY(), z))) continue;
            // The heightmap gives the first free block above the ground, so pos is where the feet
            // go; a bell at y 70 with ground at y 85 fails the next check.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - home.getY()) > MAX_HEIGHT_OFFSET) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            // Both the feet block and the head block must be air.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getFluidState(pos.below()).isEmpty()) continue;
            if (level.getNearestPlayer(x + 0.5, y, z + 0.5, MIN_PLAYER_DISTANCE, false) != null) continue;

            CitizenEntity wholesaler = StreetPeople.spawn(level, pos, StreetPeople.WHOLESALER);
            // A failed spawn ends this attempt without trying further columns.
            if (wholesaler == null) return false;
            CitizenAPI.setAnchor(wholesaler, home);
            Wholesaler.hire(wholesaler);
            residents.fill("wholesaler", home, wholesaler.getUUID());
            Wholesaler.adopt(wholesaler, residents.takeBook("wholesaler", home));
            return true;
        }
        // Reached when all 12 samples are rejected, so the next try waits for the next 600-tick
        // mark.
        return false;
    }
}
