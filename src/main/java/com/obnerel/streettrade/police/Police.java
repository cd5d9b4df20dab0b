package com.obnerel.streettrade.police;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The officers' side. A patrol is just a {@link CitizenEntity} with the police job,
 * spawned and topped up by {@link PoliceSpawner}.
 *
 * <ul>
 *   <li>A stationed officer is kept assigned to the village's desk.</li>
 *   <li>Each officer looks for players carrying {@linkplain ModTags#CONTRABAND contraband}.
 *       Contraband in hand, or being a known informant, uses the hand search range;
 *       otherwise the bag range applies. Crouching halves either.</li>
 *   <li>On confirmation they walk over and search, taking all contraband and fining you.
 *       The player is warned when an officer starts approaching.</li>
 * </ul>
 */
public final class Police {

    /**
     * One in-game day in ticks, used to turn cooldown days into ticks.
     */
    private static final long DAY = 24000L;
    /** Reach to complete a search. */
    private static final double REACH = 2.6;
    /** Officers check whether they should leave their beat this often. */
    private static final int LEAVE_CHECK_SECONDS = 5;

    /** NBT: this officer works the desk and should stay on shift. */
    private static final String STATIONED = "Stationed";
    /** NBT: last search game-time per player (UUID-string -> long), for the cooldown. */
    private static final String LAST_SEARCH = "LastSearch";
    /**
     * NBT: the UUID of the player this officer is currently after. Its presence shows that a
     * warning was already sent.
     */
    private static final String SUSPECT = "Suspect";

    private Police() {
    }

    /** Start the beat: name the officer, anchor the patrol to the village and assign the desk if given. */
    public static void enlist(CitizenEntity citizen, BlockPos village, int patrolRadius, @Nullable BlockPos desk) {
        CompoundTag data = StreetPeople.data(citizen);
        // Rank 0 to 2 picks one of three name translations.
        int rank = citizen.getRandom().nextInt(3);
        citizen.setCustomName(Component.translatable("name.streettrade.police." + rank,
                StreetPeople.lastName(citizen)));

        // They patrol around the village.
        CitizenAPI.setAnchor(citizen, village);
        // The roam radius is never below 8, whatever the heat asks for.
        CitizenAPI.setRoam(citizen, Math.max(8, patrolRadius));

        // And the officer with a desk stays on shift there.
        data.putBoolean(STATIONED, desk != null);
        if (desk != null) {
            citizen.setWork(desk);
        }
    }

    public static boolean isStationed(CitizenEntity citizen) {
        return StreetPeople.data(citizen).getBoolean(STATIONED);
    }

    private static BlockPos home(CitizenEntity citizen) {
        BlockPos anchor = citizen.anchor();
        // Officers without an anchor fall back to where they stand, so heat and desk lookups still
        // have a position.
        return anchor != null ? anchor : citizen.blockPosition();
    }

    public static void tick(ServerLevel server, CitizenEntity citizen) {
        // The beat has cooled: stand down, rather than idle forever.
        if ((citizen.tickCount / 20) % LEAVE_CHECK_SECONDS == 0) {
            if (shouldLeave(server, citizen)) {
                citizen.discard();
                return;
            }
            keepDesk(server, citizen);
        }

        CompoundTag data = StreetPeople.data(citizen);
        Player caught = findSuspect(server, citizen);
        if (caught == null) {
            // Lost them — stand down and let normal wandering resume.
            if (data.hasUUID(SUSPECT)) {
                data.remove(SUSPECT);
                CitizenAPI.release(citizen);
            }
            return;
        }

        // A change of target also counts as fresh, so the new suspect gets their own warning.
        boolean fresh = !caught.getUUID().equals(data.hasUUID(SUSPECT) ? data.getUUID(SUSPECT) : null);
        if (fresh) {
            data.putUUID(SUSPECT, caught.getUUID());
            // The warning, on the action bar, so they can still hide.
            caught.displayClientMessage(Component.translatable("message.streettrade.police.approaching"), true);
        }

        // The comparison uses squared distances to avoid a square root.
        if (citizen.distanceToSqr(caught) <= REACH * REACH) {
            CitizenAPI.release(citizen);
            search(server, citizen, caught);
        } else {
            // Walk toward them.
            CitizenAPI.follow(citizen, caught, 2.2, 1.0, 40);
        }
    }

    /** Keep a stationed officer assigned to the village's current desk. */
    private static void keepDesk(ServerLevel server, CitizenEntity citizen) {
        if (!isStationed(citizen)) {
            return;
        }
        BlockPos desk = PoliceStation.get(server).desk(server, home(citizen));
        if (desk == null || desk.equals(citizen.work())) {
            return;
        }
        // Only rewrite on change.
        citizen.setWork(desk);
    }

    private static boolean shouldLeave(ServerLevel server, CitizenEntity citizen) {
        if (isStationed(citizen)) {
            return false;
        }
        double heat = VillageHeat.get(server).heat(server, home(citizen));
        // Roaming officers leave once heat drops below half of what one officer needs. Stationed
        // officers never leave.
        return heat < Config.HEAT_PER_OFFICER.get() * 0.5;
    }

    /**
     * The nearest player this officer accuses, or null.
     *
     * <p>Range is checked first, then line of sight, and only then the whole inventory.
     */
    @Nullable
    private static Player findSuspect(ServerLevel server, CitizenEntity citizen) {
        double handRange = Config.SEARCH_RANGE_HAND.get();
        double coatRange = Config.SEARCH_RANGE_BAG.get();
        // This pre-filter uses the wider of the two ranges, since which one applies is only known
        // per player.
        double scan = Math.max(handRange, coatRange);

        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : server.players()) {
            if (player.isSpectator() || player.isCreative() || !player.isAlive()) {
                continue;
            }
            double distance = citizen.distanceTo(player);
            if (distance > scan) {
                continue;
            }

            // A known informant is searched at hand range even with nothing in hand.
            boolean wired = Informants.get(server).isKnown(player.getUUID(), server.getGameTime());
            double range = (contrabandInHand(player) || wired) ? handRange : coatRange;
            if (player.isCrouching()) {
                range *= 0.5;
            }
            // Players no closer than the current best are skipped before the more costly checks.
            if (distance > range || distance >= bestDistance) {
                continue;
            }

            if (!citizen.getSensing().hasLineOfSight(player)) {
                continue;
            }
            // Having contraband is checked last, because it walks the whole inventory.
            if (contraband(player) <= 0 || inCooldown(server, citizen, player)) {
                continue;
            }

            best = player;
            bestDistance = distance;
        }
        return best;
    }

    /** Whether this officer searched the player within the cooldown. */
    private static boolean inCooldown(ServerLevel server, CitizenEntity citizen, Player player) {
        CompoundTag last = StreetPeople.data(citizen).getCompound(LAST_SEARCH);
        String key = player.getStringUUID();
        if (!last.contains(key)) {
            return false;
        }
        // Days can be fractional. For example, 0.5 days is 12000 ticks.
        long cooldown = (long) (DAY * Config.SEARCH_COOLDOWN_DAYS.get().doubleValue());
        // The cooldown is per officer, since each officer keeps its own record.
        return server.getGameTime() - last.getLong(key) < cooldown;
    }

    private static boolean isContraband(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModTags.CONTRABAND);
    }

    private static boolean contrabandInHand(Player player) {
        return isContraband(player.getMainHandItem()) || isContraband(player.getOffhandItem());
    }

    /** Total contraband items in the whole inventory. */
    private static int contraband(Player player) {
        int count = 0;
        // Armor slots are not counted, only the main inventory and offhand.
        for (ItemStack stack : player.getInventory().items) {
            if (isContraband(stack)) {
                count += stack.getCount();
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isContraband(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Take the stash as evidence, seize dirty cash, and take the fine from the cash you carry. */
    private static void search(ServerLevel server, CitizenEntity citizen, Player player) {
        int taken = 0;
        double weighted = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (isContraband(stack)) {
                // "taken" counts grams, not items. The fine weight is added once per stack,
                // whatever its size.
                taken += stack.getCount() * Product.gramsPerItem(stack);
                weighted += Product.fineWeight(stack);
                // Setting the count to 0 empties the slot in place.
                stack.setCount(0);
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isContraband(stack)) {
                taken += stack.getCount() * Product.gramsPerItem(stack);
                weighted += Product.fineWeight(stack);
                stack.setCount(0);
            }
        }

        // Searched either way, so a player is not re-stopped a block later.
        CompoundTag data = StreetPeople.data(citizen);
        // The record is written back after changing it, so this works even when getCompound
        // returned a fresh tag.
        CompoundTag last = data.getCompound(LAST_SEARCH);
        last.putLong(player.getStringUUID(), server.getGameTime());
        data.put(LAST_SEARCH, last);
        data.remove(SUSPECT);

        // A search that found nothing still sets the cooldown but adds no heat and no fine.
        if (taken <= 0) {
            return;
        }

        CitizenAPI.experience(citizen, player, -20);

        // Seize dirty cash first (evidence), then take the fine from the cash carried,
        // never more than what is carried.
        long seized = MoneyAPI.seizeDirtyCash(player);
        // The fine is in cents, rounded to the nearest cent.
        long fine = Math.round(weighted * Config.FINE_PER_UNIT_CENTS.get());
        // The fine is capped at the cash carried. Any shortfall is only reported, never stored.
        long paid = Math.min(fine, MoneyAPI.cashCarried(player));
        if (paid > 0) {
            MoneyAPI.payCash(player, paid);
        }

        VillageHeat.get(server).add(server, home(citizen), Config.HEAT_PER_SEARCH.get());

        citizen.playSound(SoundEvents.ITEM_PICKUP, 1.0f, 0.7f);
        player.displayClientMessage(Component.translatable("message.streettrade.police.searched",
                taken, MoneyAPI.format(paid)), false);
        if (seized > 0) {
            player.displayClientMessage(Component.translatable("message.streettrade.police.cash_seized",
                    MoneyAPI.format(seized)), false);
        }
        if (paid < fine) {
            player.displayClientMessage(Component.translatable("message.streettrade.police.fine_open",
                    MoneyAPI.format(fine - paid)), false);
        }
    }

    /** An officer was assaulted: the village heats up. */
    public static void assaulted(ServerLevel server, CitizenEntity citizen, Player player) {
        // Twice the heat of a search.
        VillageHeat.get(server).add(server, home(citizen), Config.HEAT_PER_SEARCH.get() * 2);
        player.displayClientMessage(Component.translatable("message.streettrade.police.assault"), false);
    }
}
