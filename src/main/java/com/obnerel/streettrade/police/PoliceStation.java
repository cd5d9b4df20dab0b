package com.obnerel.streettrade.police;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.village.StructurePlacer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Bookkeeping for the villages' police stations - one small station per village.
 *
 * <p>Keyed by the village centre (the bell). The station is built close to that bell.
 */
public final class PoliceStation extends SavedData {
    private static final String ID = "streettrade_police_stations";
    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("streettrade", "police_station");

    /** Distance from the bell the station is placed at, roughly. */
    private static final int MIN_RANGE = 16;
    private static final int MAX_RANGE = 44;
    private static final int ATTEMPTS = 48;

    /** Pause between attempts for the same bell. */
    private static final long RETRY_INTERVAL = 6_000L;

    /** Players within this distance of a new station are told about it. */
    private static final int ANNOUNCE_RANGE = 96;

    /** No new station this close to an existing one. */
    private static final int NEIGHBOUR_RANGE = 96;

    /** Where, relative to the station template's origin, the watch desk stands. */
    public static final BlockPos DESK_IN_TEMPLATE = new BlockPos(4, 1, 3);

    /** Where the chest beside the desk stands in the template. */
    private static final BlockPos CHEST_IN_TEMPLATE = new BlockPos(6, 1, 2);

    /** Where the bookshelf beside the desk stands in the template. */
    private static final BlockPos SHELF_IN_TEMPLATE = new BlockPos(2, 1, 2);

    /** Surface bell position -> station origin. */
    private final Map<Long, BlockPos> stations = new HashMap<>();

    /** Surface bell position -> desk position in world space. */
    private final Map<Long, BlockPos> desks = new HashMap<>();

    /** Surface bell position -> game time of the last attempt at it. */
    private final Map<Long, Long> lastAttempt = new HashMap<>();

    public static PoliceStation get(ServerLevel level) {
        // Always goes through the overworld's storage, so every dimension shares one set of
        // stations and one save entry under ID.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PoliceStation::new, PoliceStation::load), ID);
    }

    /** The station belonging to this village's bell, or null. */
    @Nullable
    public BlockPos at(BlockPos village) {
        return stations.get(village.asLong());
    }

    /**
     * The desk of this village's station, in world space, or null.
     *
     * <p>When it is not known yet and the station's chunks are loaded, it is located from
     * the placed blocks and remembered.
     */
    @Nullable
    public BlockPos desk(ServerLevel level, BlockPos village) {
        BlockPos station = stations.get(village.asLong());
        if (station == null) {
            return null;
        }
        BlockPos desk = desks.get(village.asLong());
        // The 14-block box from the origin stands for the station's footprint; blocks are read
        // only when all of it is loaded, so an unloaded area is never probed.
        if (desk == null && level.hasChunksAt(station, station.offset(14, 0, 14))) {
            desk = findDesk(level, station);
            if (desk != null) {
                // Only a found desk is cached; a null result is tried again on the next call.
                desks.put(village.asLong(), desk);
                setDirty();
            }
        }
        return desk;
    }

    /**
     * Where the desk is, judged from the station's own layout: for each rotation, the chest
     * and the bookshelf must stand where the template puts them and the desk spot must be
     * standable. Otherwise falls back to a standing spot near the station's middle.
     */
    @Nullable
    public static BlockPos findDesk(ServerLevel level, BlockPos origin) {
        // Tries each rotation in turn and takes the first whose chest and bookshelf both match, so
        // an unrotated layout is checked first.
        for (Rotation rotation : Rotation.values()) {
            StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
            BlockPos chest = StructureTemplate.calculateRelativePosition(settings, CHEST_IN_TEMPLATE).offset(origin);
            BlockPos shelf = StructureTemplate.calculateRelativePosition(settings, SHELF_IN_TEMPLATE).offset(origin);
            if (!level.getBlockState(chest).is(Blocks.CHEST) || !level.getBlockState(shelf).is(Blocks.BOOKSHELF)) {
                continue;
            }
            BlockPos desk = StructureTemplate.calculateRelativePosition(settings, DESK_IN_TEMPLATE).offset(origin);
            if (StructurePlacer.standable(level, desk)) {
                return desk;
            }
        }
        // Fallback when no rotation matches or its desk spot is blocked: a standing spot searched
        // around the point 7 blocks in on both axes and one block up from the origin.
        return StructurePlacer.standingSpot(level, origin.offset(7, 1, 7), 5, 3, 0);
    }

    public boolean has(BlockPos village) {
        return stations.containsKey(village.asLong());
    }

    /** Whether any station already exists near this bell. */
    public boolean near(BlockPos village) {
        // Compares against station origins, not bells, so two bells within 96 blocks of one
        // station count as one settlement.
        return stations.values().stream().anyMatch(station -> station.closerThan(village, NEIGHBOUR_RANGE));
    }

    /** Try to build a station for this bell's village. Returns whether one was placed. */
    public static boolean tryBuild(ServerLevel level, BlockPos near) {
        if (!Config.STATION_ENABLED.getAsBoolean()) {
            return false;
        }
        Optional<BlockPos> bell = CustomerSpawner.villageBell(level, near);
        if (bell.isEmpty()) {
            return false;
        }
        BlockPos home = bell.get();
        PoliceStation data = get(level);
        // Checked before the retry timer, so a bell that already has a station nearby never
        // records an attempt.
        if (data.has(home) || data.near(home)) {
            // One station per settlement, not one per bell.
            return false;
        }

        long now = level.getGameTime();
        Long tried = data.lastAttempt.get(home.asLong());
        // With the 6000-tick interval, an attempt at tick 10000 blocks retries for that bell until
        // tick 16000.
        if (tried != null && now - tried < RETRY_INTERVAL) {
            return false;
        }
        // The attempt is stamped before the villager count and placement, so a failure on either
        // still waits out the full interval.
        data.lastAttempt.put(home.asLong(), now);
        data.setDirty();

        // A settlement too small to hire a guard has no use for a station either.
        if (CustomerSpawner.villagersAround(level, home) < Config.STATION_MIN_VILLAGERS.getAsInt()) {
            return false;
        }

        // Places the template between 16 and 44 blocks from the bell, trying up to 48 spots.
        Optional<StructurePlacer.Placed> placed = StructurePlacer.placeNear(level, TEMPLATE, home, MIN_RANGE, MAX_RANGE, ATTEMPTS);
        if (placed.isEmpty()) {
            return false;
        }
        BlockPos origin = placed.get().origin();
        data.stations.put(home.asLong(), origin);
        // The desk in world space for this placement.
        data.desks.put(home.asLong(), placed.get().local(DESK_IN_TEMPLATE));
        data.setDirty();
        announce(level, origin);
        return true;
    }

    private static void announce(ServerLevel level, BlockPos origin) {
        Component message = Component.translatable("message.streettrade.police.station_built");
        for (ServerPlayer player : level.players()) {
            // Players are checked against the station origin, not the bell.
            if (player.blockPosition().closerThan(origin, ANNOUNCE_RANGE)) {
                player.displayClientMessage(message, false);
            }
        }
    }

    private static PoliceStation load(CompoundTag tag, HolderLookup.Provider registries) {
        PoliceStation data = new PoliceStation();
        // Last-attempt times are not saved, so after a reload every bell may be tried at once.
        for (Tag t : tag.getList("Stations", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            data.stations.put(entry.getLong("Village"), BlockPos.of(entry.getLong("Pos")));
            if (entry.contains("Desk")) {
                // The desk key is optional: an entry saved before its desk was found loads with
                // the station alone and is located later by desk().
                data.desks.put(entry.getLong("Village"), BlockPos.of(entry.getLong("Desk")));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        stations.forEach((village, pos) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Village", village);
            entry.putLong("Pos", pos.asLong());
            BlockPos desk = desks.get(village);
            if (desk != null) {
                entry.putLong("Desk", desk.asLong());
            }
            list.add(entry);
        });
        tag.put("Stations", list);
        return tag;
    }
}
