/*
 * A patrolling officer mob that finds players carrying contraband, walks up to them and frisks
 * them. On the server, aiStep checks every 100 ticks whether an officer that is not stationed
 * should leave because village heat has cooled. Every 20 ticks it picks the nearest eligible
 * player through findSuspect, then either searches within reach or paths toward them. The suspect
 * field is shared with the overridden wandering goals so they stand down during pursuit. Each
 * search records a cooldown for that player, seizes dirty cash, charges a fine and adds heat.
 */
package com.obnerel.streettrade.police;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

/**
 * Village constable. Patrols its home village, picks a suspect in line of
 * sight and frisks the inventory: contraband is confiscated, dirty cash
 * seized, and a fine tallied. Assaulting police raises the village's
 * {@link VillageHeat}.
 */
public class PoliceEntity extends PathfinderMob {

    /** Number of uniform variants. */
    public static final int VARIANTS = 3;

    /**
     * Uniform variant, synced to clients; it is stored raw and wrapped into 0 to VARIANTS-1 by
     * getVariant.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(PoliceEntity.class, EntityDataSerializers.INT);
    /**
     * Synced flag that is true while the latest scan found a suspect; it is cleared again when a
     * search completes.
     */
    private static final EntityDataAccessor<Boolean> ALERT =
            SynchedEntityData.defineId(PoliceEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ticks in one game day, used to convert the configured cooldown in days into game ticks.
     */
    private static final long DAY = 24000L;
    /** Frisk reach in blocks. */
    private static final double REACH = 2.6;
    /**
     * Ticks between suspect scans.
     */
    private static final int CHECK_INTERVAL = 20;
    /**
     * Ticks between checks on whether the officer should leave.
     */
    private static final int LEAVE_CHECK_INTERVAL = 100;

    private BlockPos home = BlockPos.ZERO;
    /**
     * Restriction radius around home; setHome never lets it fall below 8.
     */
    private int patrolRadius = 28;
    /**
     * Stationed officers are exempt from the heat-based leave check; only setStationed and loading
     * change this flag.
     */
    private boolean stationed;
    /**
     * Game time of each player's last frisk, keyed by player UUID; inCooldown reads it and it is
     * saved with the entity.
     */
    private final Map<UUID, Long> lastSearch = new HashMap<>();
    /**
     * The player currently being approached; while it is set, the restriction and stroll goals do
     * not start, and the stroll goal also stops.
     */
    @Nullable
    private UUID suspect;

    public PoliceEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        setPersistenceRequired(); // never despawns
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.55)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(ALERT, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Strolling/circling are suspended while a suspect is walked toward,
        // so the getNavigation().moveTo() from the AI tick sticks.
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.7) {
            @Override
            public boolean canUse() {
                return suspect == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.5) {
            @Override
            public boolean canUse() {
                return suspect == null && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return suspect == null && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType spawnType,
            @Nullable SpawnGroupData data
    ) {
        RandomSource r = getRandom();
        // The variant chooses both the synced uniform and the translation key; for example,
        // variant 2 uses name.streettrade.police.2.
        int variant = r.nextInt(VARIANTS);
        entityData.set(VARIANT, variant);
        setCustomName(Component.translatable("name.streettrade.police." + variant));
        // The patrol is centred where the officer spawns and uses the current radius field, which
        // is 28 unless it was changed earlier.
        setHome(blockPosition(), patrolRadius);
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    /** The village this officer answers to. */
    public void setHome(BlockPos pos, int radius) {
        this.home = pos.immutable();
        // A radius of 5 becomes 8; larger values pass unchanged.
        this.patrolRadius = Math.max(8, radius);
        restrictTo(this.home, this.patrolRadius);
    }

    public BlockPos getHome() {
        return home;
    }

    public boolean isStationed() {
        return stationed;
    }

    public void setStationed(boolean value) {
        this.stationed = value;
    }

    public int getVariant() {
        // floorMod keeps out-of-range saved values valid: 4 maps to 1 and -1 maps to 2.
        return Math.floorMod(entityData.get(VARIANT), VARIANTS);
    }

    public boolean isAlert() {
        return entityData.get(ALERT);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // All patrol logic runs on the server; clients only read the synced variant and alert
        // flags.
        if (!(level() instanceof ServerLevel server)) return;

        // Officers that are not stationed leave once the village heat has cooled.
        if (tickCount % LEAVE_CHECK_INTERVAL == 0 && shouldLeave(server)) {
            // Returning right after discard means a removed officer does not scan or search on the
            // same tick.
            discard();
            return;
        }

        if (tickCount % CHECK_INTERVAL != 0) return;

        // Every scan rewrites ALERT and suspect, so the chase drops on the next scan once a player
        // leaves range or sight.
        Player caught = findSuspect(server);
        entityData.set(ALERT, caught != null);
        if (caught == null) {
            suspect = null;
            return;
        }
        // The approach message is sent only when the suspect is new or changes, not on every scan.
        if (suspect == null || !suspect.equals(caught.getUUID())) {
            suspect = caught.getUUID();
            caught.displayClientMessage(Component.translatable("message.streettrade.police.approaching"), true);
        }

        getLookControl().setLookAt(caught, 30.0F, 30.0F);
        // Comparing squared distances avoids a square root: a reach of 2.6 means within 6.76
        // squared blocks.
        if (distanceToSqr(caught) <= REACH * REACH) {
            search(server, caught);
        } else {
            // Pursuit may walk past the patrol circle — that's fine.
            getNavigation().moveTo(caught, 1.0);
        }
    }

    private boolean shouldLeave(ServerLevel server) {
        if (stationed) return false;
        double heat = VillageHeat.get(server).heat(server, home);
        // With HEAT_PER_OFFICER at 10, the officer leaves once heat falls below 5.
        return heat < Config.HEAT_PER_OFFICER.get() * 0.5;
    }

    /**
     * Nearest player in sight and in range who carries contraband and was
     * not searched within the cooldown window.
     */
    @Nullable
    private Player findSuspect(ServerLevel server) {
        double hand = Config.SEARCH_RANGE_HAND.get();
        double bag = Config.SEARCH_RANGE_BAG.get();
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : server.players()) {
            if (player.isSpectator() || player.isCreative() || !player.isAlive()) continue;
            double distance = distanceTo(player);
            // Players beyond the larger of the two ranges are skipped before the informant lookup
            // and the sight check.
            if (distance > Math.max(hand, bag)) continue;
            // Contraband in hand or a known informant tip uses the hand range,
            // otherwise the bag range applies.
            boolean named = Informants.get(server).isKnown(player.getUUID(), server.getGameTime());
            // With a hand range of 16 and a bag range of 6, a player 8 blocks away with contraband
            // only in the bag is out of range. The same player holding it, or named by an
            // informant, is a candidate. Crouching cuts a range of 6 to 3.
            double range = (contrabandInHand(player) || named) ? hand : bag;
            if (player.isCrouching()) range *= 0.5; // hiding a little
            // The strict comparison against the best distance keeps the nearest player; on a tie,
            // the player seen first stays.
            if (distance > range || distance >= bestDistance) continue;
            if (!hasSight(player)) continue;
            // A player named by an informant but carrying nothing is still skipped here.
            if (contraband(player) <= 0) continue;
            if (inCooldown(server, player)) continue;
            best = player;
            bestDistance = distance;
        }
        return best;
    }

    private boolean hasSight(Player player) {
        return getSensing().hasLineOfSight(player);
    }

    private boolean inCooldown(ServerLevel server, Player player) {
        Long last = lastSearch.get(player.getUUID());
        double days = Config.SEARCH_COOLDOWN_DAYS.get();
        // No entry means no cooldown. With 0.5 days the window is 12000 ticks, and the cast drops
        // any fraction of a tick.
        return last != null && server.getGameTime() - last < (long) (DAY * days);
    }

    private static boolean isContraband(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModTags.CONTRABAND);
    }

    private static boolean contrabandInHand(Player player) {
        return isContraband(player.getMainHandItem()) || isContraband(player.getOffhandItem());
    }

    /** Total contraband items in main inventory and offhand. */
    private static int contraband(Player player) {
        // Only the main inventory and offhand are counted, the same slots that search empties;
        // armor slots are not checked.
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (isContraband(stack)) count += stack.getCount();
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isContraband(stack)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Frisk: confiscate contraband, seize the carried dirty cash, tally the
     * fine (paying out of clean money where possible), and raise heat.
     */
    private void search(ServerLevel server, Player player) {
        int taken = 0;
        double weighted = 0.0;
        for (ItemStack stack : player.getInventory().items) {
            if (isContraband(stack)) {
                taken += stack.getCount();
                weighted += stack.getCount() * Product.fineFactor(stack);
                // Setting the count to zero empties the slot in place, which removes the items.
                stack.setCount(0);
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isContraband(stack)) {
                taken += stack.getCount();
                weighted += stack.getCount() * Product.fineFactor(stack);
                stack.setCount(0);
            }
        }

        // The cooldown is stored even when nothing was taken, for example if the player dropped
        // the items before the officer reached them, so that player is left alone for the window.
        lastSearch.put(player.getUUID(), server.getGameTime());
        suspect = null;
        entityData.set(ALERT, false);
        if (taken <= 0) return;

        // Dirty cash is seized and a fine charged only when contraband was actually taken.
        long seized = MoneyAPI.seizeDirtyCash(player);
        // The fine scales with each item's fineFactor: 3 items at 2.0 plus 4 at 1.5 weigh 12,
        // which at 50 per unit gives 600.
        long fine = Math.round(weighted * Config.FINE_PER_UNIT_CENTS.get());
        long carried = MoneyAPI.cashCarried(player);
        // Payment is capped at carried cash: with 600 owed and 400 carried, 400 is paid and the
        // fine_open message reports 200.
        long paid = Math.min(fine, carried);
        if (paid > 0) MoneyAPI.payCash(player, paid);

        VillageHeat.get(server).add(server, home, Config.HEAT_PER_SEARCH.get());
        playSound(SoundEvents.ITEM_PICKUP, 1.0F, 0.7F);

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

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && level() instanceof ServerLevel server) {
            Entity attacker = source.getEntity();
            if (attacker instanceof Player player) {
                // Any hit that deals damage and whose causing entity is a player, projectiles
                // included, adds twice the per-search heat to this officer's village.
                VillageHeat.get(server).add(server, home, Config.HEAT_PER_SEARCH.get() * 2);
                player.displayClientMessage(Component.translatable("message.streettrade.police.assault"), false);
            }
        }
        return hurt;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        return force && super.startRiding(vehicle, true);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Nullable
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The raw variant is saved; getVariant wraps it when it is read.
        tag.putInt("Variant", entityData.get(VARIANT));
        tag.putLong("Home", home.asLong());
        tag.putInt("PatrolRadius", patrolRadius);
        tag.putBoolean("Stationed", stationed);
        // Cooldowns are written as a list of compounds, each holding a player UUID and a game
        // time.
        ListTag list = new ListTag();
        lastSearch.forEach((id, at) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", id);
            entry.putLong("At", at);
            list.add(entry);
        });
        tag.put("LastSearch", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(VARIANT, tag.getInt("Variant"));
        setHome(BlockPos.of(tag.getLong("Home")),
                tag.contains("PatrolRadius") ? tag.getInt("PatrolRadius") : 28);
        stationed = tag.getBoolean("Stationed");
        // The map is cleared first so that loading replaces cooldowns instead of merging them.
        lastSearch.clear();
        // Only compound entries are read, and entries without a Player UUID are skipped.
        for (Tag t : tag.getList("LastSearch", 10)) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.hasUUID("Player")) {
                lastSearch.put(entry.getUUID("Player"), entry.getLong("At"));
            }
        }
    }
}
