/*
 * Every 600 ticks in the overworld, when the config allows it, each non-spectator player standing
 * in a village triggers topUp at their position. topUp anchors on the village bell, needs enough
 * villagers, an empty "supplier" post in the village register, loaded chunks within 96 blocks and
 * no seed supplier already in that box. It then tries up to 12 random surface spots within 16
 * blocks of the bell. The first spot that passes spawns a seed supplier, which is bound to the
 * anchor, named and recorded under the post, so later ticks stop at the register check.
 */
package com.obnerel.streettrade.supplier;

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
 * Keeps one seed supplier in each village that players are in.
 */
@EventBusSubscriber(modid = "streettrade")
public final class SupplierSpawner {

    /**
     * Game ticks between checks: at 20 ticks a second, 600 ticks is a check every 30 seconds, on
     * game times that divide evenly by 600.
     */
    private static final int INTERVAL = 600;
    private static final int SEARCH_RADIUS = 96;
    private static final int SPAWN_RADIUS = 16;
    private static final int MIN_PLAYER_DISTANCE = 12;
    private static final int MAX_HEIGHT_OFFSET = 12;

    private SupplierSpawner() {}

    @SubscribeEvent
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        if (level.getGameTime() % INTERVAL != 0) return;
        if (!Config.SUPPLIER_IN_VILLAGES.get()) return;

        for (ServerPlayer player : level.players()) {
            // Two players in the same village each call topUp; the second call returns at the
            // register check once the first has filled the post.
            if (player.isSpectator() || !level.isVillage(player.blockPosition())) continue;
            topUp(level, player.blockPosition());
        }
    }

    /**
     * Spawn one seed supplier for the village {@code near} if it has none and
     * conditions allow. Returns whether a new one was spawned.
     */
    public static boolean topUp(ServerLevel level, BlockPos near) {
        // Only villages with a bell and enough villagers around it.
        Optional<BlockPos> bell = CustomerSpawner.villageBell(level, near);
        if (bell.isEmpty()) return false;
        BlockPos anchor = bell.get();
        if (CustomerSpawner.villagersAround(level, anchor) < Config.SUPPLIER_MIN_VILLAGERS.get()) return false;
        // The post is already held in the village register.
        if (VillageResidents.get(level).holder("supplier", anchor) != null) return false;
        // Entities in unloaded chunks are not in the level, so without this a seed supplier
        // standing there would be missed by the search below and a duplicate spawned.
        if (!level.hasChunksAt(anchor.offset(-SEARCH_RADIUS, 0, -SEARCH_RADIUS),
                anchor.offset(SEARCH_RADIUS, 0, SEARCH_RADIUS))) {
            return false;
        }
        // A seed supplier already stands near the bell.
        if (!CitizenAPI.find(level, new AABB(anchor).inflate(SEARCH_RADIUS),
                Supplier.role(SupplierType.SEEDS)).isEmpty()) {
            return false;
        }
        RandomSource random = level.getRandom();
        for (int i = 0; i < 12; i++) {
            // nextInt(33) yields 0 to 32; subtracting 16 gives an offset from -16 to 16 around the
            // bell.
            int x = anchor.getX() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            int z = anchor.getZ() + random.nextInt(SPAWN_RADIUS * 2 + 1) - SPAWN_RADIUS;
            // The heightmap value is the first free cell above the top solid, non-leaf block, so
            // pos is where the supplier's feet go.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // With the bell at y 64, a surface at y 77 or higher (or 51 or lower) is skipped.
            if (Math.abs(y - anchor.getY()) > MAX_HEIGHT_OFFSET) continue;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) continue;
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) continue;
            if (!level.getFluidState(pos.below()).isEmpty()) continue;
            if (level.getNearestPlayer(x + 0.5, y, z + 0.5, MIN_PLAYER_DISTANCE, false) != null) continue;

            CitizenEntity supplier = StreetPeople.spawn(level, pos, Supplier.role(SupplierType.SEEDS));
            // A failed spawn ends this top-up without trying the remaining spots.
            if (supplier == null) return false;
            Supplier.setVillage(supplier, anchor);
            Supplier.applyName(supplier);
            // "supplier" is the same post that SupplierType.SEEDS reports.
            VillageResidents.get(level).fill("supplier", anchor, supplier.getUUID());
            return true;
        }
        // All 12 spots failed; the next interval tries again.
        return false;
    }

}
