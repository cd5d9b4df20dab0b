/*
 * Drives a citizen hired as a dealer, keeping all of his state in the tag that StreetPeople.data
 * returns, so each method rereads and rewrites that tag instead of holding fields. hire or
 * takeOver fill the tag. tick then switches between scanning for the best-fitting customer, which
 * stores TARGET and starts a follow, and work, which either gives up on the chase or sells through
 * Customer.buyFromDealer and books the owner's share. The stash lives in the tag as saved stacks;
 * it is always loaded with stash, changed in memory and written back with saveStash. The owner's
 * right-click stocks him, pays out or dismisses him, and arrest, dismissal and death each empty
 * the stash and takings before the entity is removed.
 */
package com.obnerel.streettrade.dealer;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.police.Informants;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Dealer behaviour. The owner stocks him with product, he looks for customers around his home and
 * sells from his stash, keeping his cut and banking the rest as takings for the owner. Selling with
 * police nearby risks an arrest.
 */
public final class Dealer
{
    /**
     * Most stacks the stash keeps: stash ignores saved entries past this, and handOver opens no
     * new slot beyond it.
     */
    public static final int STASH_SLOTS = 4;

    /**
     * Seconds between customer scans, measured as tickCount divided by 20.
     */
    private static final int WORK_INTERVAL = 5;
    /**
     * Blocks. work compares squared distances, so the real test is a squared distance of at most
     * 6.25.
     */
    private static final double SALE_REACH = 2.5;
    /**
     * Blocks the dealer's bounding box is grown by on every side when looking for police.
     */
    private static final int POLICE_RANGE = 24;
    /**
     * Ceiling on the arrest chance, however high the village heat climbs.
     */
    private static final double MAX_ARREST_CHANCE = 0.75;
    /**
     * Ticks in one game day, scaled by DEALER_TALK_DAYS to get how long the owner stays named to
     * informants.
     */
    private static final long DAY = 24000L;
    /** How long the dealer follows a customer before giving up on reaching him. */
    private static final int GIVE_UP_TICKS = 600;
    /** How long a customer the dealer gave up on stays off-limits. */
    private static final long GIVE_UP_FOR = 6000L;
    /**
     * Roam radius given to CitizenAPI, and also how far around home findCustomer searches for
     * customers.
     */
    private static final int ROAM = 32;

    private static final String OWNER = "Owner";
    private static final String OWNER_NAME = "OwnerName";
    private static final String CUT = "CutPercent";
    private static final String TAKINGS = "Takings";
    private static final String SALES = "Sales";
    private static final String STASH = "Stash";
    private static final String TARGET = "Target";
    /** Customers this dealer gave up on (customer UUID -> game time the cooldown ends). */
    private static final String GIVEN_UP = "GivenUp";

    private Dealer() {}

    // ---- lifecycle ----------------------------------------------------------------

    public static void hire(final CitizenEntity citizen, final Player boss, final String firstName, final int cut)
    {
        CitizenAPI.setRole(citizen, StreetPeople.DEALER);
        final CompoundTag data = StreetPeople.data(citizen);
        data.putUUID(OWNER, boss.getUUID());
        data.putString(OWNER_NAME, boss.getGameProfile().getName());
        // Cut is clamped to 0..100 so the share booked in work stays between zero and the full
        // payment; 150 becomes 100 and -5 becomes 0.
        data.putInt(CUT, Math.max(0, Math.min(100, cut)));
        // A fresh hire starts at zero takings and sales even if the citizen's tag held older
        // values.
        data.putLong(TAKINGS, 0);
        data.putInt(SALES, 0);

        citizen.setCustomName(Component.translatable("name.streettrade.dealer", firstName));
        CitizenAPI.setRoam(citizen, ROAM);
    }

    /** Copies an earlier dealer's data onto this citizen. */
    public static void takeOver(final CitizenEntity citizen, final CompoundTag old)
    {
        final CompoundTag data = StreetPeople.data(citizen);
        if (old.hasUUID(OWNER))
            data.putUUID(OWNER, old.getUUID(OWNER));
        data.putString(OWNER_NAME, old.getString(OWNER_NAME));
        // A missing cut falls back to 20 percent; a stored one is clamped as in hire.
        data.putInt(CUT, old.contains(CUT) ? Math.max(0, Math.min(100, old.getInt(CUT))) : 20);
        // Negative stored takings are carried over as zero.
        data.putLong(TAKINGS, Math.max(0, old.getLong(TAKINGS)));
        data.putInt(SALES, old.getInt(SALES));
        // The stash list is copied, so the new tag doesn't share the old tag's list.
        data.put(STASH, old.getList(STASH, Tag.TAG_COMPOUND).copy());
        if (old.contains("FirstName"))
            data.putString("FirstName", old.getString("FirstName"));

        citizen.setCustomName(Component.translatable("name.streettrade.dealer", firstName(citizen)));
        CitizenAPI.setRoam(citizen, ROAM);
    }

    public static boolean isOwner(final CitizenEntity citizen, final Player player)
    {
        final CompoundTag data = StreetPeople.data(citizen);
        // False when no owner is stored, so an ownerless dealer is nobody's.
        return data.hasUUID(OWNER) && data.getUUID(OWNER).equals(player.getUUID());
    }

    private static String firstName(final CitizenEntity citizen)
    {
        return StreetPeople.firstName(citizen);
    }

    private static BlockPos home(final CitizenEntity citizen)
    {
        return Customer.home(citizen);
    }

    // ---- stash --------------------------------------------------------------------

    private static List<ItemStack> stash(final CitizenEntity citizen)
    {
        // The registry lookup is needed to parse the items' components.
        final HolderLookup.Provider registries = citizen.registryAccess();
        final List<ItemStack> stash = new ArrayList<>();
        for (Tag t : StreetPeople.data(citizen).getList(STASH, Tag.TAG_COMPOUND))
        {
            final ItemStack stack = ItemStack.parseOptional(registries, (CompoundTag) t);
            // Empty or unreadable entries are skipped, and stacks beyond STASH_SLOTS are ignored;
            // the next saveStash writes back only what this list holds.
            if (!stack.isEmpty() && stash.size() < STASH_SLOTS) stash.add(stack);
        }
        return stash;
    }

    private static void saveStash(final CitizenEntity citizen, final List<ItemStack> stash)
    {
        final HolderLookup.Provider registries = citizen.registryAccess();
        final ListTag list = new ListTag();
        for (ItemStack stack : stash)
            if (!stack.isEmpty()) list.add(stack.save(registries));
        StreetPeople.data(citizen).put(STASH, list);
    }

    /** Grams on the dealer's person. */
    private static int units(final List<ItemStack> stash)
    {
        // Sum of count times grams per item; for example 3 items at 5 grams plus 1 item at 10
        // grams gives 25.
        return stash.stream().mapToInt(stack -> stack.getCount() * Product.gramsPerItem(stack)).sum();
    }

    // ---- the day's work ----------------------------------------------------------

    /** Called while this entity is a dealer. */
    public static void tick(final ServerLevel server, final CitizenEntity citizen)
    {
        final CompoundTag data = StreetPeople.data(citizen);
        // While a target is stored, every tick goes to work; scanning happens only when idle.
        if (data.hasUUID(TARGET))
        {
            work(server, citizen, data);
        }
        else if ((citizen.tickCount / 20) % WORK_INTERVAL == 0)
        {
            // tickCount / 20 stays the same for a whole second, so this holds on every tick of
            // each fifth second; an empty stash skips the scan.
            final List<ItemStack> stash = stash(citizen);
            if (units(stash) > 0) findCustomer(server, citizen, data, stash);
        }
    }

    private static void findCustomer(final ServerLevel server, final CitizenEntity citizen,
                                     final CompoundTag data, final List<ItemStack> stash)
    {
        final long now = server.getGameTime();

        // Customers we gave up on are skipped until their cooldown ends. Drop the expired ones
        // first, so the tag can't grow.
        final CompoundTag givenUp = data.getCompound(GIVEN_UP);
        // Keys are copied first so entries can be removed during the loop.
        for (String key : List.copyOf(givenUp.getAllKeys()))
            if (givenUp.getLong(key) <= now) givenUp.remove(key);
        // Put back because getCompound hands out a new, unattached tag when the key is missing.
        data.put(GIVEN_UP, givenUp);

        CitizenEntity closest = null;
        int closestFit = -1;
        // The search box is centred on home, not on where the dealer stands now.
        for (CitizenEntity customer : CitizenAPI.find(server, new AABB(home(citizen)).inflate(ROAM), StreetPeople.CUSTOMER))
        {
            // A negative fit means no match; given-up customers are forced to -1 so they are
            // skipped the same way. The key is the UUID string that work stores. Example: fits 2,
            // 5 and 5, the two fives at squared distances 100 and 16, picks the five at 16.
            final int fit = givenUp.contains(customer.getStringUUID()) ? -1 : Customer.fitFor(customer, stash);
            if (fit < 0) continue;
            // Best fit wins; among equally fit customers, the nearest.
            if (closest == null || fit > closestFit
                || fit == closestFit && customer.distanceToSqr(citizen) < closest.distanceToSqr(citizen))
            {
                closest = customer;
                closestFit = fit;
            }
        }

        if (closest != null)
        {
            // A stored TARGET is what makes tick call work from now on.
            data.putUUID(TARGET, closest.getUUID());
            CitizenAPI.follow(citizen, closest, 2.0, 0.8, GIVE_UP_TICKS);
        }
    }

    private static void work(final ServerLevel server, final CitizenEntity citizen, final CompoundTag data)
    {
        final UUID target = data.getUUID(TARGET);
        // A null customer drops the target, so scanning resumes at the next interval.
        final CitizenEntity customer = StreetPeople.as(server.getEntity(target), StreetPeople.CUSTOMER);
        if (customer == null)
        {
            stopWork(citizen, data);
            return;
        }

        if (citizen.distanceToSqr(customer) > SALE_REACH * SALE_REACH)
        {
            // Out of reach and no longer busy with the follow counts as a failed chase; while
            // still busy it just waits.
            if (!CitizenAPI.busy(citizen))
            {
                // Couldn't reach them. Remember it, so we don't chase the same customer again right away.
                final CompoundTag givenUp = data.getCompound(GIVEN_UP);
                // The cooldown ends GIVE_UP_FOR ticks from now; findCustomer prunes the entry once
                // game time reaches it.
                givenUp.putLong(target.toString(), server.getGameTime() + GIVE_UP_FOR);
                data.put(GIVEN_UP, givenUp);
                stopWork(citizen, data);
            }
            return;
        }

        // The target is cleared before the sale, so the next tick is idle whatever the sale's
        // outcome.
        stopWork(citizen, data);

        final List<ItemStack> stash = stash(citizen);
        final long paid = Customer.buyFromDealer(server, customer, stash, owner(citizen));
        // Written back so that whatever buyFromDealer did to the list is kept, even when nothing
        // was paid.
        saveStash(citizen, stash);
        // Nothing paid means no takings, no sale counted and no arrest risk.
        if (paid <= 0) return;

        // Owner's share after the cut, with integer truncation: paid 1000 at cut 20 books 800, and
        // paid 7 books 7*80/100 = 5.
        data.putLong(TAKINGS, data.getLong(TAKINGS) + paid * (100 - data.getInt(CUT)) / 100);
        data.putInt(SALES, data.getInt(SALES) + 1);

        // A sale with police nearby may get him arrested.
        if (riskArrest(server, citizen)) arrest(server, citizen, data);
    }

    private static void stopWork(final CitizenEntity citizen, final CompoundTag data)
    {
        data.remove(TARGET);
        CitizenAPI.release(citizen);
    }

    // ---- getting caught ----------------------------------------------------------

    private static boolean riskArrest(final ServerLevel server, final CitizenEntity citizen)
    {
        // With no police in range a sale carries no risk at all.
        if (CitizenAPI.find(server, citizen.getBoundingBox().inflate(POLICE_RANGE), StreetPeople.POLICE).isEmpty())
            return false;
        final double heat = VillageHeat.get(server).heat(server, home(citizen));
        // Chance grows linearly with the heat around home and is capped; if the sum came to 0.9 it
        // would be 0.75.
        final double chance = Math.min(MAX_ARREST_CHANCE,
            Config.DEALER_ARREST_BASE.get() + heat * Config.DEALER_ARREST_PER_HEAT.get());
        return citizen.getRandom().nextDouble() < chance;
    }

    private static void arrest(final ServerLevel server, final CitizenEntity citizen, final CompoundTag data)
    {
        // An arrest adds twice the heat of a search.
        VillageHeat.get(server).add(server, home(citizen), Config.HEAT_PER_SEARCH.get() * 2.0);

        final UUID owner = data.hasUUID(OWNER) ? data.getUUID(OWNER) : null;
        if (owner != null)
        {
            // DEALER_TALK_DAYS is scaled to ticks and truncated, so 1.5 days gives 36000 ticks.
            final long until = server.getGameTime() + (long) (DAY * Config.DEALER_TALK_DAYS.get());
            Informants.get(server).name(owner, until);

            // A null result means the owner is offline, and then he gets no message.
            final ServerPlayer boss = server.getServer().getPlayerList().getPlayer(owner);
            if (boss != null)
                boss.displayClientMessage(Component.translatable("message.streettrade.dealer.arrested",
                    firstName(citizen), MoneyAPI.format(data.getLong(TAKINGS))), false);
        }
        // Bystanders within 48 blocks (squared distance 2304) get an action-bar notice; the owner
        // is left out because he gets his own chat message.
        for (Player player : server.players())
            if (player.distanceToSqr(citizen) < 48 * 48 && !isOwner(citizen, player))
                player.displayClientMessage(Component.translatable("message.streettrade.dealer.arrested_seen",
                    firstName(citizen)), true);

        citizen.playSound(SoundEvents.IRON_DOOR_CLOSE, 1.0F, 0.8F);
        // Stash and takings are wiped before discard, so an arrest loses both.
        saveStash(citizen, List.of());
        data.putLong(TAKINGS, 0);
        citizen.discard();
    }

    // ---- the boss's hands ----------------------------------------------------------

    /** Right-click. Hand over product to stock him, right-click empty-handed to collect his takings or
     *  see his status, shift-right-click empty-handed to dismiss him and take the stash and the money back. */
    public static boolean interact(final CitizenEntity citizen, final Player player)
    {
        final CompoundTag data = StreetPeople.data(citizen);

        if (!isOwner(citizen, player))
        {
            player.displayClientMessage(Component.translatable("message.streettrade.dealer.not_yours",
                firstName(citizen), data.getString(OWNER_NAME)), true);
            // Returning true consumes the click even for a stranger.
            return true;
        }

        final ItemStack stack = player.getMainHandItem();
        final List<ItemStack> stash = stash(citizen);

        // Either a sellable item or a pack counts as stock.
        if (Product.sold(stack) != null || Product.pack(stack) != null)
        {
            // handOver changes only the in-memory stash; the held stack is shrunk here afterwards.
            final int handed = handOver(stash, stack);
            if (handed == 0)
                player.displayClientMessage(Component.translatable("message.streettrade.dealer.full", firstName(citizen)), true);
            else
            {
                // Grams are taken before shrinking, because shrink can leave the held stack empty.
                final int grams = handed * Product.gramsPerItem(stack);
                stack.shrink(handed);
                saveStash(citizen, stash);
                citizen.playSound(SoundEvents.BUNDLE_INSERT, 1.0F, 1.0F);
                player.displayClientMessage(Component.translatable("message.streettrade.dealer.took",
                    firstName(citizen), grams, units(stash)), true);
            }
            return true;
        }

        // Anything else in hand isn't for him.
        if (!stack.isEmpty()) return false;

        if (player.isShiftKeyDown())
        {
            dismiss(citizen, player, data, stash);
            return true;
        }

        final long takings = data.getLong(TAKINGS);
        // Takings are zeroed before the cash is handed out as dirty notes.
        if (takings > 0)
        {
            data.putLong(TAKINGS, 0);
            MoneyAPI.dirtyCash(takings).forEach(notes -> StationBlock.give(player, notes));
            citizen.playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.2F);
            player.displayClientMessage(Component.translatable("message.streettrade.dealer.paid",
                firstName(citizen), MoneyAPI.format(takings), units(stash)), true);
        }
        else
        {
            // With nothing to collect, the click shows his status instead.
            player.displayClientMessage(Component.translatable("message.streettrade.dealer.status",
                firstName(citizen), units(stash), data.getInt(SALES), data.getInt(CUT)), true);
        }
        return true;
    }

    /** Move as much of {@code incoming} as fits, merging into stacks he already holds. Returns how many
     *  were taken. {@code incoming} itself is not shrunk; that is left to the caller. */
    private static int handOver(final List<ItemStack> stash, final ItemStack incoming)
    {
        // Example: one matching stack of 60 with max size 64 and 10 incoming moves 4 into it,
        // leaving 6 for a new slot.
        int left = incoming.getCount();
        for (ItemStack slot : stash)
        {
            if (left <= 0) break;
            if (!ItemStack.isSameItemSameComponents(slot, incoming)) continue;
            // Each matching stack takes as many as its free room allows.
            final int moved = Math.min(left, slot.getMaxStackSize() - slot.getCount());
            slot.grow(moved);
            left -= moved;
        }
        // The rest opens one new slot only while fewer than STASH_SLOTS are used; otherwise it
        // stays left over and the result falls short.
        if (left > 0 && stash.size() < STASH_SLOTS)
        {
            stash.add(incoming.copyWithCount(left));
            left = 0;
        }
        // In the example above this returns 10, but with all four slots taken it would return only
        // 4.
        return incoming.getCount() - left;
    }

    private static void dismiss(final CitizenEntity citizen, final Player player, final CompoundTag data,
                                final List<ItemStack> stash)
    {
        // Copies are handed out rather than the stash's own stacks.
        stash.forEach(stack -> StationBlock.give(player, stack.copy()));
        final long takings = data.getLong(TAKINGS);
        if (takings > 0)
            MoneyAPI.dirtyCash(takings).forEach(notes -> StationBlock.give(player, notes));

        player.displayClientMessage(Component.translatable("message.streettrade.dealer.dismissed",
            firstName(citizen), MoneyAPI.format(takings)), true);

        // Stash and takings are wiped before discard, so nothing stays on the removed entity.
        saveStash(citizen, List.of());
        data.putLong(TAKINGS, 0);
        citizen.discard();
    }

    // ---- damage ----------------------------------------------------------------------

    /** Only damage that bypasses invulnerability, or damage dealt by his owner, may hurt a dealer. */
    public static boolean mayHurt(final CitizenEntity citizen, final DamageSource source)
    {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        return source.getEntity() instanceof Player player && isOwner(citizen, player);
    }

    /** He died. His stash and takings go to his owner when the owner is online and didn't kill him;
     *  to the {@link DealerMailbox} when the owner is offline; otherwise they drop where he fell. */
    public static void died(final ServerLevel server, final CitizenEntity citizen, @Nullable final Player killer)
    {
        // Copied before the stored stash is cleared on the next line.
        final List<ItemStack> loot = new ArrayList<>(stash(citizen));
        saveStash(citizen, List.of());

        final CompoundTag data = StreetPeople.data(citizen);
        final long takings = data.getLong(TAKINGS);
        data.putLong(TAKINGS, 0);

        final UUID owner = owner(citizen);
        // True only when both are known and the killer's UUID is the owner's.
        final boolean byOwner = killer != null && owner != null && killer.getUUID().equals(owner);

        // The mailbox is used only for an offline owner who wasn't the killer; takings go to it as
        // a number, not as cash items.
        if (owner != null && !byOwner && server.getServer().getPlayerList().getPlayer(owner) == null)
        {
            // The owner is offline: keep it for him until he logs in; what doesn't fit drops here.
            DealerMailbox.get(server).keep(owner, firstName(citizen), loot, takings)
                .forEach(citizen::spawnAtLocation);
            return;
        }

        // On the other paths the takings become dirty cash items alongside the stash.
        if (takings > 0) loot.addAll(MoneyAPI.dirtyCash(takings));

        // An online boss gets it, unless he did the killing himself.
        final ServerPlayer boss = owner == null ? null : server.getServer().getPlayerList().getPlayer(owner);
        // No owner, an owner who is offline, or an owner who killed him himself means everything
        // drops where he died.
        if (boss == null || killer != null && killer.getUUID().equals(owner))
        {
            loot.forEach(citizen::spawnAtLocation);
            return;
        }

        loot.forEach(stack -> StationBlock.give(boss, stack));
        boss.displayClientMessage(Component.translatable("message.streettrade.dealer.died",
            firstName(citizen)), false);
    }

    // ---- accessors for the ledger ------------------------------------------------------

    public static int stashUnits(final CitizenEntity citizen)
    {
        // Grams currently held, read fresh from the tag.
        return units(stash(citizen));
    }

    @Nullable
    public static UUID owner(final CitizenEntity citizen)
    {
        final CompoundTag data = StreetPeople.data(citizen);
        return data.hasUUID(OWNER) ? data.getUUID(OWNER) : null;
    }

    public static long takings(final CitizenEntity citizen)
    {
        return StreetPeople.data(citizen).getLong(TAKINGS);
    }

    /** Load a dealer's stash directly. */
    public static void stock(final CitizenEntity citizen, final ItemStack stack)
    {
        final List<ItemStack> stash = stash(citizen);
        // The count taken is ignored here, and the given stack is never shrunk; anything that
        // doesn't fit is simply not added.
        handOver(stash, stack);
        saveStash(citizen, stash);
    }
}
