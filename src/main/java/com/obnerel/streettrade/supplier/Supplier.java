/*
 * Static helpers for supplier citizens, whose type comes from a role id of the form
 * streettrade:supplier_<key>. Each player's relationship lives as NBT in the citizen's
 * StreetPeople data. Every operation loads a Relationship copy, changes it and writes it back
 * through store; forgetting that step loses the change. When a supplier dies, its relationships go
 * into a village book through VillageResidents, and the citizen later holding that post merges the
 * book in on its tick. Dialogue, purchases and introductions each end by sending a fresh
 * SupplierStatePayload to the player, carrying a Result code.
 */
package com.obnerel.streettrade.supplier;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.network.SupplierStatePayload;
import com.obnerel.streettrade.network.SupplierStatePayload.Result;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Supplier citizens: their identity, their relationships with players,
 * trading and introductions to the next supplier.
 */
public final class Supplier {

    /** How far a player may stand from a supplier to trade. */
    private static final double TRADE_RANGE = 6.0;
    /**
     * 4 * 50 = 200 ticks, ten seconds at the standard 20 ticks per second, passed to
     * CitizenAPI.attend after each interaction.
     */
    private static final int ATTEND_TICKS = 4 * 50;

    /** How long a failed introduction waits before it may be tried again. */
    private static final long CONTACT_RETRY = 20L * 300L;

    private Supplier() {}

    /**
     * Holds the village bell position packed with BlockPos.asLong.
     */
    private static final String VILLAGE = "Village";
    /** UUID string → {@code Relationship} tag, one entry per player met. */
    private static final String RELATIONSHIPS = "Relationships";

    /** Game time before which this supplier will not try another introduction. */
    private static final String CONTACT_RETRY_AT = "ContactRetryAt";

    /**
     * type() reverses this by stripping "supplier_" from the path, and it only accepts the
     * "streettrade" namespace.
     */
    public static ResourceLocation role(SupplierType type) {
        return StreetPeople.id("supplier_" + type.key());
    }

    public static boolean isSupplier(CitizenEntity citizen) {
        return type(citizen) != null;
    }

    /** The supplier type a citizen represents, read from its role id. */
    @Nullable
    public static SupplierType type(CitizenEntity citizen) {
        // Any other namespace, a path without the prefix, or an unknown key gives null, which
        // makes isSupplier false.
        ResourceLocation role = citizen.roleId();
        if (!role.getNamespace().equals("streettrade") || !role.getPath().startsWith("supplier_")) {
            return null;
        }
        String key = role.getPath().substring("supplier_".length());
        for (SupplierType type : SupplierType.values()) {
            if (type.key().equals(key)) {
                return type;
            }
        }
        return null;
    }

    @Nullable
    public static CitizenEntity as(@Nullable Entity entity) {
        // Returns null for non-citizens, dead citizens and citizens that are not suppliers.
        return entity instanceof CitizenEntity citizen && citizen.isAlive() && isSupplier(citizen) ? citizen : null;
    }

    // ---- the name ----------------------------------------------------------

    /** Names a supplier after their type and first name. */
    public static void applyName(CitizenEntity citizen) {
        SupplierType type = type(citizen);
        if (type != null) {
            // The type key picks the translation, and the first name fills its argument; citizens
            // that are not suppliers are left unnamed.
            citizen.setCustomName(Component.translatable(
                    "name.streettrade.supplier." + type.key(), firstName(citizen)));
        }
    }

    /** The citizen's first name. */
    private static String firstName(CitizenEntity citizen) {
        return StreetPeople.firstName(citizen);
    }

    // ---- the book ----------------------------------------------------------

    public static void setVillage(CitizenEntity citizen, BlockPos bell) {
        StreetPeople.data(citizen).putLong(VILLAGE, bell.asLong());
    }

    /**
     * The bell of the village this supplier works out of: the stored one,
     * else the village bell near the citizen's anchor, else that anchor.
     */
    public static BlockPos anchor(ServerLevel level, CitizenEntity citizen) {
        // With no stored bell, the search starts from the citizen's anchor, or from its current
        // position when it has none, and falls back to that spot if no bell is found.
        CompoundTag data = StreetPeople.data(citizen);
        if (data.contains(VILLAGE)) {
            return BlockPos.of(data.getLong(VILLAGE));
        }
        BlockPos at = citizen.anchor() != null ? citizen.anchor() : citizen.blockPosition();
        return CustomerSpawner.villageBell(level, at).orElse(at);
    }

    // ---- offers and relationships --------------------------------------------

    private static List<SupplierCatalog.Offer> offers(CitizenEntity citizen) {
        return SupplierCatalog.offers(type(citizen));
    }

    /** This supplier's relationship with a player, as a loaded copy. */
    public static Relationship relationship(CitizenEntity citizen, Player player) {
        // A player never met gets a fresh record with zero spend and no strikes; the result is a
        // copy, so changes need store to persist.
        CompoundTag all = StreetPeople.data(citizen).getCompound(RELATIONSHIPS);
        String key = player.getStringUUID();
        return all.contains(key) ? Relationship.load(all.getCompound(key)) : new Relationship();
    }

    /** The best trust level a player has with any supplier within 64 blocks of a village bell. */
    public static int bestLevel(ServerLevel level, BlockPos anchor, Player player) {
        int best = 0;
        // A one-block box around the bell grown by 64 on every side, 129 blocks across.
        AABB box = new AABB(anchor).inflate(64);
        for (SupplierType type : SupplierType.values()) {
            // Every supplier type in range counts, so trust earned with one type raises the best
            // level here.
            for (CitizenEntity supplier : CitizenAPI.find(level, box, role(type))) {
                best = Math.max(best, relationship(supplier, player).level());
            }
        }
        return best;
    }

    /**
     * The relationships compound is put back into the data because, when absent, getCompound hands
     * out a detached empty tag and the first entry would otherwise be lost.
     */
    private static void store(CitizenEntity citizen, Player player, Relationship relationship) {
        CompoundTag data = StreetPeople.data(citizen);
        CompoundTag all = data.getCompound(RELATIONSHIPS);
        all.put(player.getStringUUID(), relationship.save());
        data.put(RELATIONSHIPS, all);
    }

    /** What today counts against; the calendar's day when there is one. */
    public static long today(CitizenEntity citizen) {
        // On the server the day comes from CalendarBridge; elsewhere it is game time divided by
        // 24000, so a game time of 50000 is day 2.
        return citizen.level() instanceof ServerLevel server
                ? CalendarBridge.dayIndex(server, server.getGameTime())
                : Math.floorDiv(citizen.level().getGameTime(), 24_000L);
    }

    // ---- lifecycle ---------------------------------------------------------

    /**
     * Names the supplier once, then adopts the village book of its post when
     * this citizen is the one holding that post.
     */
    public static void tick(ServerLevel level, CitizenEntity citizen) {
        // The "Named" flag lives in the citizen's data, so the name is applied once rather than on
        // every tick.
        CompoundTag data = StreetPeople.data(citizen);
        // Named once, on the first tick.
        if (!data.contains("Named")) {
            data.putBoolean("Named", true);
            applyName(citizen);
        }
        SupplierType type = type(citizen);
        // Only suppliers with a stored village take part in book handoff.
        if (type == null || !data.contains(VILLAGE)) {
            return;
        }
        BlockPos bell = BlockPos.of(data.getLong(VILLAGE));
        VillageResidents residents = VillageResidents.get(level);
        // Adoption happens only when this citizen is the recorded holder of its type's post at
        // that bell and a book is waiting there.
        if (residents.hasBook(type.post(), bell)
                && citizen.getUUID().equals(residents.holder(type.post(), bell))) {
            adopt(citizen, residents.takeBook(type.post(), bell));
        }
    }

    /**
     * Takes over the book a previous supplier of this post left, merged player
     * by player with what this supplier already remembers.
     */
    public static void adopt(CitizenEntity citizen, @Nullable CompoundTag book) {
        // A missing or empty book leaves memory untouched.
        if (book == null || book.isEmpty()) {
            return;
        }
        CompoundTag data = StreetPeople.data(citizen);
        CompoundTag all = data.getCompound(RELATIONSHIPS);
        for (String player : book.getAllKeys()) {
            Relationship old = Relationship.load(book.getCompound(player));
            Relationship mine = all.contains(player) ? Relationship.load(all.getCompound(player)) : null;
            // Players only in the book are copied over; players in both are merged with this
            // supplier's record first, so on an equal day its own purchase counts are kept.
            all.put(player, (mine == null ? old : Relationship.merge(mine, old)).save());
        }
        data.put(RELATIONSHIPS, all);
    }

    // ---- dialogue and trading ----------------------------------------------

    /** Records a strike against a player who hit the supplier, and releases the citizen. */
    public static void struck(CitizenEntity citizen, Player player) {
        // The first strike draws a warning and the second burns the player, as the message choice
        // below shows.
        Relationship relationship = relationship(citizen, player);
        relationship.strikes++;
        store(citizen, player, relationship);
        CitizenAPI.release(citizen);
        player.displayClientMessage(Component.translatable(relationship.burned()
                ? "message.streettrade.supplier.burned_now" : "message.streettrade.supplier.warning",
                firstName(citizen)), false);
    }

    /**
     * Carries a slain supplier's memory to their village book, with the killer
     * marked as burned.
     */
    public static void died(ServerLevel level, CitizenEntity citizen, @Nullable Player killer) {
        SupplierType type = type(citizen);
        if (type == null) {
            return;
        }
        CompoundTag data = StreetPeople.data(citizen);
        // Copied so marking the killer does not alter the dead citizen's own data.
        CompoundTag book = data.getCompound(RELATIONSHIPS).copy();
        if (killer != null) {
            String key = killer.getStringUUID();
            Relationship relationship = book.contains(key) ? Relationship.load(book.getCompound(key)) : new Relationship();
            // Raised to at least two strikes, so the killer is burned for whichever supplier
            // adopts this book.
            relationship.strikes = Math.max(relationship.strikes, 2);
            book.put(key, relationship.save());
        }
        // The book is written to the resolved bell even when no village was stored, but the post
        // is released only for a stored village.
        BlockPos bell = anchor(level, citizen);
        VillageResidents residents = VillageResidents.get(level);
        // Written before the post is released.
        residents.writeBook(type.post(), bell, book);
        if (data.contains(VILLAGE)) {
            residents.release(type.post(), bell, citizen.getUUID());
        }
    }

    /**
     * Talking to a supplier: refused when burned, otherwise the starter gift
     * on first contact, then the trade screen.
     */
    public static boolean interact(CitizenEntity citizen, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // On the client side nothing happens and the interaction is still reported as handled.
            return true;
        }
        SupplierType type = type(citizen);
        Relationship relationship = relationship(citizen, player);

        if (relationship.burned()) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.supplier.refuses", firstName(citizen)), true);
            return true;
        }

        // The starter gift itself is given once per player per supplier type,
        // whichever citizen of that type the player meets first.
        if (!relationship.starterGiven) {
            // Marked on this citizen even when the world-wide claim below fails, so later talks
            // with this citizen skip the claim.
            relationship.starterGiven = true;
            store(citizen, player, relationship);
            if (StarterGifts.get(serverPlayer.serverLevel()).claim(player.getUUID(), type)) {
                for (ItemStack gift : type.starter()) {
                    // Gifts that do not fit in the inventory are dropped at the player.
                    if (!player.addItem(gift)) {
                        player.drop(gift, false);
                    }
                }
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.supplier.starter." + type.key(), firstName(citizen), SupplierCatalog.STARTER_SEEDS), false);
            }
        }

        CitizenAPI.attend(citizen, player, ATTEND_TICKS);
        // The opening screen carries no result, hence Result.NONE.
        PacketDistributor.sendToPlayer(serverPlayer, stateFor(citizen, player, Result.NONE));
        return true;
    }

    /**
     * Each line carries the price at the player's level, the units left today and whether the
     * offer is unlocked by level and lab. remainingToday may roll the day over on the loaded copy,
     * but that copy is not stored here.
     */
    public static SupplierStatePayload stateFor(CitizenEntity citizen, Player player, Result result) {
        SupplierType type = type(citizen);
        Relationship relationship = relationship(citizen, player);
        int level = relationship.level();
        long today = today(citizen);
        List<SupplierCatalog.Offer> offers = offers(citizen);
        List<SupplierStatePayload.Line> lines = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            SupplierCatalog.Offer offer = offers.get(i);
            lines.add(new SupplierStatePayload.Line(offer.priceAt(level),
                    relationship.remainingToday(offers, i, today),
                    level >= offer.minLevel() && labAllows(citizen, player, offer)));
        }
        return new SupplierStatePayload(citizen.getId(), citizen.getDisplayName(), type.ordinal(),
                type.next() != null, level, relationship.spent,
                MoneyAPI.cashCarried(player), lines, result.ordinal());
    }

    /** A purchase attempt; the fresh state is sent back either way. */
    public static Result buy(CitizenEntity citizen, ServerPlayer player, int offerIndex, int amount) {
        Result result = tryBuy(citizen, player, offerIndex, amount);
        PacketDistributor.sendToPlayer(player, stateFor(citizen, player, result));
        return result;
    }

    /** Whether the player has a lab of the tier the offer needs; offers without a tier always pass. */
    public static boolean labAllows(CitizenEntity seller, Player player, SupplierCatalog.Offer offer) {
        // On a client level an offer that needs a lab tier is always reported as locked.
        if (offer.labTier() <= 0) return true;
        return seller.level() instanceof ServerLevel level
                && CellarLabs.get(level).best(player.getUUID()) >= offer.labTier();
    }

    static Result tryBuy(CitizenEntity citizen, Player player, int offerIndex, int amount) {
        List<SupplierCatalog.Offer> offers = offers(citizen);
        // An index outside the list, or an amount outside 1 to 64, ends the attempt as NONE before
        // any other check.
        if (offerIndex < 0 || offerIndex >= offers.size() || amount <= 0 || amount > 64) {
            return Result.NONE;
        }
        if (player.distanceToSqr(citizen) > TRADE_RANGE * TRADE_RANGE || !citizen.isAlive()) {
            return Result.TOO_FAR;
        }
        Relationship relationship = relationship(citizen, player);
        if (relationship.burned()) {
            return Result.BURNED;
        }
        SupplierCatalog.Offer offer = offers.get(offerIndex);
        int level = relationship.level();
        if (level < offer.minLevel() || !labAllows(citizen, player, offer)) {
            return Result.LOCKED;
        }
        long today = today(citizen);
        // The request is cut to what is left today: asking for 10 with 3 left buys 3, and a zero
        // result gives LIMIT.
        int allowed = Math.min(amount, relationship.remainingToday(offers, offerIndex, today));
        if (allowed <= 0) {
            return Result.LIMIT;
        }
        // The price is taken at the level held before this purchase; the added spend only affects
        // later purchases.
        long price = offer.priceAt(level) * allowed;
        if (!MoneyAPI.payCash(player, price)) {
            return Result.NO_CASH;
        }

        // Recorded and stored after payment succeeds and before the goods are handed out.
        relationship.spent += price;
        relationship.bought(offers, offerIndex, allowed, today);
        store(citizen, player, relationship);
        for (int i = 0; i < allowed; i++) {
            // A separate offer stack per unit bought, so 5 units give five stacks, each added or
            // dropped on its own.
            ItemStack goods = offer.stack();
            if (!player.addItem(goods)) {
                player.drop(goods, false);
            }
        }
        // Counted in the citizen's memory of this player.
        CitizenAPI.memory(citizen, player).add("streettrade_supplied", allowed);
        CitizenAPI.attend(citizen, player, ATTEND_TICKS);
        citizen.playSound(SoundEvents.BUNDLE_INSERT, 1.0F, 0.9F);
        return Result.BOUGHT;
    }

    /**
     * Asks this supplier to introduce the player to the next supplier type,
     * which needs trust level 2 with this one.
     */
    public static void contact(CitizenEntity citizen, ServerPlayer player) {
        SupplierType type = type(citizen);
        Relationship relationship = relationship(citizen, player);
        CompoundTag data = StreetPeople.data(citizen);
        long now = citizen.level().getGameTime();
        Result result;
        // Checked in order: range and life, burned, no next type (NONE), trust below 2 (LOCKED),
        // then the retry wait.
        if (player.distanceToSqr(citizen) > TRADE_RANGE * TRADE_RANGE || !citizen.isAlive()) {
            result = Result.TOO_FAR;
        } else if (relationship.burned()) {
            result = Result.BURNED;
        } else if (type.next() == null) {
            result = Result.NONE;
        } else if (relationship.level() < SupplierCatalog.CONTACT_LEVEL) {
            result = Result.LOCKED;
        } else if (now < data.getLong(CONTACT_RETRY_AT)) {
            // Still waiting out an earlier attempt.
            result = Result.CONTACT_FAILED;
        } else {
            // The Result from introduce is both sent to the player and used to choose the retry
            // wait.
            result = SupplierHideouts.introduce((ServerLevel) citizen.level(), citizen, player, firstName(citizen));
            // A short wait after an attempt that went through, a long one after a refusal.
            data.putLong(CONTACT_RETRY_AT, now
                    + (result == Result.CONTACT_FAILED ? CONTACT_RETRY : 20L));
        }
        CitizenAPI.attend(citizen, player, ATTEND_TICKS);
        PacketDistributor.sendToPlayer(player, stateFor(citizen, player, result));
    }
}
