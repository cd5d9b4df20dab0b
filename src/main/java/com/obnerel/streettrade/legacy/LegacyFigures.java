/*
 * Registers placeholder entity types under the old "streettrade" ids and turns each loaded figure
 * into a citizen. LegacyFigure.tick calls convert, which picks a citizen role from the entity type
 * (suppliers by their saved SupplierType). It returns false while CitizenAPI does not yet know
 * that role, so the figure retries later. Otherwise it hands off to a per-kind helper that spawns
 * the citizen and copies over anchor, name, village post and relationships from the saved tag.
 * VillageResidents is shared state: helpers check whether a post is held by another UUID before
 * spawning and record the new citizen as holder afterwards.
 */
package com.obnerel.streettrade.legacy;

import com.obnerel.streettrade.StreetTrade;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.laundering.Launderer;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Entity types for the Street Trade 0.2.0 figures, kept so old worlds still load them, and the
 * conversion of those figures into citizens.
 */
public final class LegacyFigures {

    /**
     * The namespace is fixed to "streettrade" so these ids match the ones stored in old worlds.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "streettrade");

    /**
     * Customer and police have no case in convert: both switches yield null, so convert returns
     * true and the figure is discarded without a citizen.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> CUSTOMER = figure("customer");
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> POLICE = figure("police");
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> SUPPLIER = figure("supplier");
    /** The old Launderer figure; converts to a citizen. */
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> LAUNDERER = figure("launderer");
    /** The old Dealer figure; converts to a citizen. */
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> DEALER = figure("dealer");

    private LegacyFigures() {}

    private static DeferredHolder<EntityType<?>, EntityType<LegacyFigure>> figure(String name) {
        // noSummon keeps these types out of the summon command; each instance is a LegacyFigure
        // that holds its old save data until converted.
        return ENTITIES.register(name, () -> EntityType.Builder.of(LegacyFigure::new, MobCategory.MISC)
                .sized(0.6F, 1.8F)
                .noSummon()
                .clientTrackingRange(4)
                .build("streettrade:" + name));
    }

    /**
     * Must be called with the mod event bus, otherwise the deferred types are never registered and
     * old figures cannot load.
     */
    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
    }

    /**
     * Tries to turn one legacy figure into a citizen, based on its entity type and saved data.
     *
     * @return whether the figure is done with and should be removed. False while the needed role
     *         is not yet known, and for a dealer whose citizen could not be created.
     */
    public static boolean convert(ServerLevel level, LegacyFigure figure) {
        // Only the path is used, so streettrade:dealer gives "dealer"; the namespace is ignored.
        String kind = BuiltInRegistries.ENTITY_TYPE.getKey(figure.getType()).getPath();
        CompoundTag old = figure.saved();
        ResourceLocation role = switch (kind) {
            case "supplier" -> Supplier.role(SupplierType.byKey(old.getString("SupplierType")));
            case "dealer" -> StreetPeople.DEALER;
            case "launderer" -> StreetPeople.LAUNDERER;
            default -> null;
        };
        // Wait until the citizen role is registered before converting.
        if (role != null && !CitizenAPI.knows(role)) {
            // Returning false makes LegacyFigure wait RETRY_TICKS and call again, so the figure
            // and its data stay in the world meanwhile.
            return false;
        }
        CitizenEntity converted = switch (kind) {
            case "supplier" -> supplier(level, figure, old);
            case "dealer" -> dealer(level, figure, old);
            case "launderer" -> launderer(level, figure, old);
            default -> null;
        };
        StreetTrade.LOGGER.info("Street Trade 0.2.0 figure {} {} at {}: {}", kind, figure.getUUID(),
                figure.blockPosition(), converted != null ? "now citizen " + converted.getUUID() : "not carried over");
        // For example, a dealer whose spawn failed gives null, a role and kind "dealer", so false
        // and a retry. A supplier or launderer that got no citizen returns true and is removed,
        // and so does any unknown kind, since its role is null.
        return converted != null || role == null || !"dealer".equals(kind);
    }

    @Nullable
    private static BlockPos pos(CompoundTag old, String key) {
        // Positions are stored as packed longs; a missing key or another tag type gives null.
        return old.contains(key, Tag.TAG_LONG) ? BlockPos.of(old.getLong(key)) : null;
    }

    @Nullable
    private static CitizenEntity supplier(ServerLevel level, LegacyFigure figure, CompoundTag old) {
        SupplierType type = SupplierType.byKey(old.getString("SupplierType"));
        // Relationships, keyed by the player's UUID.
        CompoundTag book = new CompoundTag();
        // Entries without a Player UUID are dropped. If two entries name the same player, the
        // later one overwrites the earlier in the book.
        for (Tag t : old.getList("Relationships", Tag.TAG_COMPOUND)) {
            CompoundTag entry = ((CompoundTag) t).copy();
            if (entry.hasUUID("Player")) {
                UUID player = entry.getUUID("Player");
                entry.remove("Player");
                book.put(player.toString(), entry);
            }
        }
        // If someone else already holds this post in the village, only the relationships are kept.
        BlockPos village = pos(old, "Village");
        var residents = VillageResidents.get(level);
        // A holder equal to the figure's own UUID counts as free, so only a different holder stops
        // the spawn.
        if (village != null && takenByOther(residents, type.post(), village, figure.getUUID())) {
            residents.writeBook(type.post(), village, book);
            return null;
        }
        CitizenEntity citizen = StreetPeople.spawn(level, figure.blockPosition(), Supplier.role(type));
        if (citizen == null) {
            // Without a village position there is nowhere to file the book, so the relationships
            // are lost here.
            if (village != null) {
                // Keep the relationships even without a citizen.
                residents.writeBook(type.post(), village, book);
            }
            return null;
        }
        keepFirstName(citizen, old);
        BlockPos home = pos(old, "Home");
        if (home != null) {
            CitizenAPI.setAnchor(citizen, home);
        }
        if (village != null) {
            Supplier.setVillage(citizen, village);
            residents.fill(type.post(), village, citizen.getUUID());
        }
        Supplier.adopt(citizen, book);
        Supplier.applyName(citizen);
        return citizen;
    }

    @Nullable
    private static CitizenEntity dealer(ServerLevel level, LegacyFigure figure, CompoundTag old) {
        CitizenEntity citizen = StreetPeople.spawn(level, figure.blockPosition(), StreetPeople.DEALER);
        if (citizen == null) {
            return null;
        }
        BlockPos home = pos(old, "Home");
        if (home != null) {
            CitizenAPI.setAnchor(citizen, home);
        }
        Dealer.takeOver(citizen, old);
        return citizen;
    }

    @Nullable
    private static CitizenEntity launderer(ServerLevel level, LegacyFigure figure, CompoundTag old) {
        BlockPos home = pos(old, "Home");
        var residents = VillageResidents.get(level);
        // A launderer without a saved Home is not carried over at all, since its post is keyed by
        // that position.
        if (home == null || takenByOther(residents, "launderer", home, figure.getUUID())) {
            return null;
        }
        CitizenEntity citizen = StreetPeople.spawn(level, figure.blockPosition(), StreetPeople.LAUNDERER);
        if (citizen == null) {
            return null;
        }
        CitizenAPI.setAnchor(citizen, home);
        Launderer.hire(citizen);
        if (old.contains("CutPercent")) {
            // The cut is clamped to 0..100, so a saved 150 becomes 100 and -5 becomes 0.
            StreetPeople.data(citizen).putInt("CutPercent", Math.max(0, Math.min(100, old.getInt("CutPercent"))));
        }
        residents.fill("launderer", home, citizen.getUUID());
        return citizen;
    }

    private static boolean takenByOther(
            com.obnerel.streettrade.village.VillageResidents residents, String post, BlockPos bell, UUID old) {
        UUID holder = residents.holder(post, bell);
        // A null holder means the post is vacant.
        return holder != null && !holder.equals(old);
    }

    /** Carries the old figure's first name over to the citizen, if it had one. */
    private static void keepFirstName(CitizenEntity citizen, CompoundTag old) {
        if (old.contains("FirstName")) {
            StreetPeople.data(citizen).putString("FirstName", old.getString("FirstName"));
        }
    }
}
