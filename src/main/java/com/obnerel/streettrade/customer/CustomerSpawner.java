package com.obnerel.streettrade.customer;

import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Periodically tops up villages near players with street-trade customers,
 * up to a cap scaled by the number of villagers.
 */
@EventBusSubscriber(modid = "streettrade")
public final class CustomerSpawner {
    private CustomerSpawner() {}

    /**
     * 600 ticks; the spawner acts only on ticks that are a multiple of this.
     */
    private static final int INTERVAL = 600; // thirty seconds
    /** How far from the bell a village reaches. */
    private static final int VILLAGE_RADIUS = 64;
    /** The ring around a bell a customer may appear in. */
    private static final int SPAWN_RADIUS = 20;
    /** Never spawn a customer this close to a player. */
    private static final int MIN_PLAYER_DISTANCE = 12;
    /** Upper bound of the village-scaled cap. */
    private static final int MAX_PER_VILLAGE = 5;
    /** Maximum height difference from the bell. */
    private static final int MAX_HEIGHT_OFFSET = 12;

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        // Runs only on the server overworld and only every INTERVAL ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % INTERVAL != 0) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Each player inside a village may add one customer per interval, so two players in
            // one village can add two.
            if (!player.isSpectator() && level.isVillage(player.blockPosition())) {
                topUp(level, player.blockPosition());
            }
        }
    }

    /** The village-scaled customer cap for a given village size: about a
     *  third of its villagers, between 1 and {@code MAX_PER_VILLAGE}. */
    public static int capacityFor(int villagers) {
        // For example, 8 villagers give 3, 0 give 1 and 20 give 5, which is the cap.
        return Math.max(1, Math.min(MAX_PER_VILLAGE, (villagers + 1) / 3));
    }

    /** The villagers standing within a village region centred on {@code home}. */
    public static int villagersAround(ServerLevel level, BlockPos home) {
        return level.getEntitiesOfClass(Villager.class,
                new AABB(home).inflate(VILLAGE_RADIUS)).size();
    }

    /** The bell that anchors {@code near}'s village, if any. */
    public static Optional<BlockPos> villageBell(ServerLevel level, BlockPos near) {
        // A meeting point (the bell) within VILLAGE_RADIUS anchors the village, whether claimed or
        // not.
        return level.getPoiManager().findClosest(
                holder -> holder.is(PoiTypes.MEETING), near,
                VILLAGE_RADIUS, PoiManager.Occupancy.ANY);
    }

    /** The village's bell, else {@code near} itself. */
    public static BlockPos villageHome(ServerLevel level, BlockPos near) {
        // Without a bell the player's own position becomes the home, so counting and spawning
        // centre on the player.
        return villageBell(level, near).orElse(near);
    }

    /**
     * Spawns one customer in {@code near}'s village if it is below
     * {@link #capacityFor its cap}; customers and dealers both count.
     * {@code false} when the village is full or no spot was found.
     */
    public static boolean topUp(ServerLevel level, BlockPos near) {
        BlockPos home = villageHome(level, near);
        AABB area = new AABB(home).inflate(VILLAGE_RADIUS);
        int villagers = level.getEntitiesOfClass(Villager.class, area).size();
        // Dealers take up customer slots, so hiring does not free room for a new customer.
        int customers = CitizenAPI.find(level, area, StreetPeople.CUSTOMER).size()
                + CitizenAPI.find(level, area, StreetPeople.DEALER).size();

        if (customers >= capacityFor(villagers)) {
            return false;
        }
        RandomSource random = level.getRandom();

        for (int attempt = 0; attempt < 12; attempt++) {
            // The offset is -20 to 20 on each axis, a square around home.
            int x = home.getX() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = home.getZ() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            // Checks that the chunk is loaded before reading the heightmap or block states there.
            if (!level.hasChunkAt(new BlockPos(x, home.getY(), z))) {
                // Skip spots in unloaded chunks.
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - home.getY()) > MAX_HEIGHT_OFFSET) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            // Needs a sturdy, dry floor, two air blocks for the body, and no player within
            // MIN_PLAYER_DISTANCE, so nobody sees the customer appear.
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                    || !level.getBlockState(pos).isAir()
                    || !level.getBlockState(pos.above()).isAir()
                    || !level.getFluidState(pos.below()).isEmpty()
                    || level.getNearestPlayer(x + 0.5, y, z + 0.5, MIN_PLAYER_DISTANCE, false) != null) {
                continue;
            }
            CitizenEntity customer = StreetPeople.spawn(level, pos, StreetPeople.CUSTOMER);
            if (customer == null) {
                // A failed spawn ends the top-up without trying more spots.
                return false; // spawning failed
            }
            // The anchor becomes home(), which sets where the customer's sale heat lands and which
            // village prices its brand.
            CitizenAPI.setAnchor(customer, home);
            // Tastes are rolled now, not whenever a player first speaks to them.
            Customer.data(customer);
            return true;
        }
        return false;
    }
}
