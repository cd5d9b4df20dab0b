package com.obnerel.streettrade.supplier;

import com.obnerel.streettrade.network.SupplierStatePayload;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.village.StructurePlacer;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Contact made: a supplier introduces the next type in the chain, which is spawned
 * at its hideout (or a standing spot near the village) and registered at its post.
 */
public final class SupplierHideouts {

    /** Hideout placement distance band around the village anchor. */
    private static final int MIN_RANGE = 20;
    private static final int MAX_RANGE = 48;
    private static final int ATTEMPTS = 32;
    /** Search radius around the anchor when no other spot is found. */
    private static final int FALLBACK_RADIUS = 16;
    /** Search radius around a remembered spot that is no longer standable. */
    private static final int BESIDE_RADIUS = 4;
    /** Allowed height difference for a standing spot. */
    private static final int MAX_HEIGHT_OFFSET = 12;

    private SupplierHideouts() {}

    /**
     * Meet the next supplier in the chain.
     *
     * @return the outcome,
     *     which the supplier shell uses to tell the player what happened.
     */
    public static SupplierStatePayload.Result introduce(ServerLevel level, CitizenEntity from,
            ServerPlayer player, String fromName) {
        // An untyped supplier and the last type in the chain both end with NONE.
        SupplierType type = Supplier.type(from);
        SupplierType successor = type == null ? null : type.next();
        if (successor == null) {
            return SupplierStatePayload.Result.NONE;
        }
        BlockPos anchor = Supplier.anchor(level, from);
        VillageResidents residents = VillageResidents.get(level);
        // The register is keyed by post and village anchor, so each village has its own holder for
        // each type.
        UUID known = residents.holder(successor.post(), anchor);
        // Already present: point the player at him, or at his saved spot if he is not loaded.
        if (known != null) {
            Entity present = level.getEntity(known);
            // A loaded entity gives its live position; otherwise the saved spot is used, which may
            // be null.
            BlockPos spot = present != null
                    ? present.blockPosition()
                    : residents.where(successor.post(), anchor);
            if (spot != null) {
                tell(player, "message.streettrade.supplier.contact_known", fromName, successor, spot);
            }
            // Returns CONTACT_KNOWN even when no spot is known and the player got no message.
            return SupplierStatePayload.Result.CONTACT_KNOWN;
        }
        // Reuse the spot remembered for this post, if any.
        BlockPos stand = findHome(level, successor, anchor, residents.where(successor.post(), anchor));
        if (stand == null) {
            return SupplierStatePayload.Result.CONTACT_FAILED;
        }
        // Nothing is written to the register until the spawn has succeeded, so a failed spawn
        // leaves the post open for a later try.
        CitizenEntity contact = StreetPeople.spawn(level, stand, Supplier.role(successor));
        if (contact == null) {
            return SupplierStatePayload.Result.CONTACT_FAILED;
        }
        Supplier.setVillage(contact, anchor);
        Supplier.applyName(contact);
        residents.fill(successor.post(), anchor, contact.getUUID());
        // The spot is saved so a later meeting finds this contact even when he is not loaded.
        residents.setWhere(successor.post(), anchor, stand);
        tell(player, "message.streettrade.supplier.contact_sent", fromName, successor, stand);
        return SupplierStatePayload.Result.CONTACT_SENT;
    }

    /**
     * Where the new contact stands: on a remembered spot if still standable, else
     * near it, else near the anchor; without a remembered spot, at a newly placed
     * hideout, else near the anchor.
     */
    @Nullable
    private static BlockPos findHome(ServerLevel level, SupplierType type, BlockPos anchor,
            @Nullable BlockPos before) {
        if (before != null) {
            // Returning null here ends in CONTACT_FAILED rather than a fresh hideout somewhere
            // else.
            if (!level.hasChunkAt(before)) {
                return null; // not loaded, so it cannot be checked
            }
            if (StructurePlacer.standable(level, before)) {
                return before;
            }
            @Nullable BlockPos nearby = StructurePlacer.standingSpot(level, before, BESIDE_RADIUS, MAX_HEIGHT_OFFSET, 0);
            // If nothing near the old spot can be stood on, the anchor area is tried as a last
            // resort.
            return nearby != null ? nearby : StructurePlacer.standingSpot(level, anchor, FALLBACK_RADIUS, MAX_HEIGHT_OFFSET, 0);
        }
        // A type without a hideout, such as SEEDS, goes straight to a spot near the anchor.
        if (type.hideout() != null) {
            Optional<StructurePlacer.Placed> placed = StructurePlacer.placeNear(
                    level, type.hideout(), anchor, MIN_RANGE, MAX_RANGE, ATTEMPTS);
            if (placed.isPresent()) {
                return placed.get().frontSpot();
            }
        }
        return StructurePlacer.standingSpot(level, anchor, FALLBACK_RADIUS, MAX_HEIGHT_OFFSET, 0);
    }

    private static void tell(ServerPlayer player, String key, String fromName,
            SupplierType type, BlockPos pos) {
        // The argument order (name, type label, x, y, z) must match the placeholders in both
        // translation keys.
        player.displayClientMessage(Component.translatable(key,
                fromName,
                Component.translatable("gui.streettrade.supplier.type." + type.key()),
                pos.getX(), pos.getY(), pos.getZ()), false);
    }
}
