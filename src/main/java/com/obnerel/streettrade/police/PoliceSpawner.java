package com.obnerel.streettrade.police;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.List;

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
 * Patrols, on a slow beat. Heat sets how many there are, and how far from home they walk.
 *
 * <p>The count is <em>topped up</em>: at most one officer is added per village per beat.
 */
@EventBusSubscriber(modid = "streettrade")
public final class PoliceSpawner {
    private PoliceSpawner() {
    }

    /** Re-evaluate every 30 seconds. */
    private static final int INTERVAL = 600;
    /** Officers within this of home count as present. */
    private static final int VILLAGE_RADIUS = 64;
    private static final int SPAWN_RADIUS = 24;
    /** Not spawned in a player's face. */
    private static final int MIN_PLAYER_DISTANCE = 16;
    private static final int MAX_HEIGHT_OFFSET = 12;

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // This runs only in the overworld, and only on the 30-second beat.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        if (level.getGameTime() % INTERVAL != 0) return;

        for (ServerPlayer player : level.players()) {
            // Each player in a village triggers a top-up, so several players there can add more
            // than one officer per beat.
            if (!player.isSpectator() && level.isVillage(player.blockPosition())) {
                // The station is placed before anyone is sent to it.
                PoliceStation.tryBuild(level, player.blockPosition());
                topUp(level, player.blockPosition());
            }
        }
    }

    /**
     * Officers the heat calls for, capped by the config. A settlement with a station always
     * gets at least one, even when calm.
     */
    public static int officersFor(double heat, boolean hasStation) {
        double per = Math.max(0.5, Config.HEAT_PER_OFFICER.get());
        // The minimum per officer of 0.5 keeps the division bounded. For example, heat 7 with 2
        // per officer gives 3.
        int wanted = (int) Math.floor(heat / per);
        int max = Config.MAX_OFFICERS.get();
        // The cap still applies with a station, except that the result is at least 1.
        return hasStation ? Math.max(1, Math.min(max, wanted)) : Math.min(max, wanted);
    }

    /** Patrol reach grows with trouble. */
    public static int patrolRadius(double heat) {
        return Config.PATROL_RADIUS_BASE.get()
                + (int) Math.round(heat * Config.PATROL_RADIUS_PER_HEAT.get());
    }

    /**
     * Ensure the village has its patrols. Returns true if a new officer was added.
     *
     * <p>The village is identified by {@link CustomerSpawner#villageHome}.
     */
    public static boolean topUp(ServerLevel level, BlockPos near) {
        BlockPos home = CustomerSpawner.villageHome(level, near);
        PoliceStation stations = PoliceStation.get(level);
        BlockPos desk = stations.desk(level, home);

        double heat = VillageHeat.get(level).heat(level, home);
        int wanted = officersFor(heat, stations.has(home));
        if (wanted <= 0) {
            return false;
        }

        AABB area = new AABB(home).inflate(VILLAGE_RADIUS);
        List<CitizenEntity> present = CitizenAPI.find(level, area, StreetPeople.POLICE);
        // All police within 64 blocks are counted, whichever village they were enlisted for.
        if (present.size() >= wanted) {
            return false;
        }

        // One stationed officer per village at most.
        boolean stationed = desk != null
                && present.stream().noneMatch(Police::isStationed);

        // A stationed officer is spawned near the desk, others near home.
        BlockPos around = stationed ? desk : home;
        int radius = patrolRadius(heat);

        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < 12; attempt++) {
            // The offset is uniform over -24 to +24 on each axis.
            int x = around.getX() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = around.getZ() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            // Positions in unloaded chunks are skipped, so spawning never loads terrain.
            if (!level.hasChunkAt(new BlockPos(x, around.getY(), z))) continue;

            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Rejects spots far above or below the centre, such as cliff tops.
            if (Math.abs(y - around.getY()) > MAX_HEIGHT_OFFSET) continue;

            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            // Needs a sturdy floor, two blocks of air, and no fluid below, which is room for a
            // standing citizen.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getFluidState(pos.below()).isEmpty()) continue;
            if (level.getNearestPlayer(x + 0.5, y, z + 0.5, MIN_PLAYER_DISTANCE, false) != null) continue;

            CitizenEntity officer = StreetPeople.spawn(level, pos, StreetPeople.POLICE);
            // If the spawn itself fails, no further attempts are made this beat.
            if (officer == null) return false;
            Police.enlist(officer, home, radius, stationed ? desk : null);
            return true;
        }
        // All 12 attempts failed, so nothing is added until the next beat.
        return false;
    }
}
