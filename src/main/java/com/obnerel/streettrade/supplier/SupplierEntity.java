package com.obnerel.streettrade.supplier;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.customer.CustomerSpawner;
import com.obnerel.streettrade.network.SupplierStatePayload;
import com.obnerel.streettrade.village.VillageResidents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A supplier mob that sells its type's catalog to players and keeps a
 * per-player relationship: money spent (which sets the level), strikes and
 * whether the starter kit was handed out. The next supplier in the chain
 * is reached through SupplierHideouts.
 */
public class SupplierEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> TYPE =
            SynchedEntityData.defineId(SupplierEntity.class, EntityDataSerializers.INT);

    /** Radius the supplier is tethered to around its home. */
    private static final int HOME_RADIUS = 8;
    /** Maximum distance for buying and contact requests. */
    private static final double TRADE_RANGE = 6.0;
    private static final long DAY = 24000L;

    /** The position the supplier stays near. */
    @Nullable
    private BlockPos home;

    /** The rolled first name, used in the custom name and messages. */
    private String firstName = "Hannes";

    /** Per-player state: spend (leveling) + strikes + starter kit. */
    private final Map<UUID, Relationship> relationships = new HashMap<>();

    /** Who the merchant panel is currently open for, so the keeper can hold still. */
    @Nullable
    private UUID tradingWith;

    /** Cooldown (ticks) after a failed contact attempt. */
    private static final long CONTACT_RETRY = 6000L;
    private long contactRetryAt;

    /**
     * The village this keeper works for (the bell's block pos). Null for
     * keepers that are not bound to a village.
     */
    @Nullable
    private BlockPos village;

    public SupplierEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Let the navigation path through doors.
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        // Never despawn.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TYPE, SupplierType.SEEDS.ordinal());
    }

    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Keep to the spot: drift back toward home.
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.5));
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.4, 0.001F) {
            @Override
            public boolean canUse() {
                // Hold still while a trade panel is open.
                return tradingWith == null && super.canUse();
            }
        });
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Roll a first name from this type's pool.
        RandomSource r = getRandom();
        String[] names = supplierType().names();
        firstName = names[r.nextInt(names.length)];
        applyName();
        setHome(blockPosition());
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    public SupplierType supplierType() {
        return SupplierType.byId(entityData.get(TYPE));
    }

    public void setSupplierType(SupplierType type) {
        entityData.set(TYPE, type.ordinal());
        applyName();
    }

    private void applyName() {
        setCustomName(Component.translatable(
                "name.streettrade.supplier." + supplierType().key(), firstName));
    }

    private List<SupplierCatalog.Offer> offers() {
        return SupplierCatalog.offers(supplierType());
    }

    public void setHome(BlockPos pos) {
        home = pos.immutable();
        // Soft tether only — MoveTowardsRestrictionGoal drifts them back.
        restrictTo(home, HOME_RADIUS);
    }

    @Nullable
    public BlockPos getHome() {
        return home;
    }

    /** Binds the keeper to a village, identified by its bell position. */
    public void setVillage(BlockPos bell) {
        this.village = bell.immutable();
    }

    /**
     * The resolved post anchor: the recorded village bell, else the bell
     * now serving home, else home itself.
     */
    public BlockPos anchor(ServerLevel level) {
        if (village != null) return village;
        BlockPos at = home != null ? home : blockPosition();
        return CustomerSpawner.villageBell(level, at).orElse(at);
    }

    /** Death releases this keeper's post in its village. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (village != null && level() instanceof ServerLevel server) {
            VillageResidents.get(server)
                    .release(supplierType().post(), village, getUUID());
        }
    }

    // Cannot be leashed; riding is only allowed when forced.

    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        return force && super.startRiding(vehicle, true);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide) return;
        if (home == null) {
            setHome(blockPosition());
        }
        // The panel is open: the keeper holds still and faces this trader.
        if (tradingWith != null) {
            Player player = level().getPlayerByUUID(tradingWith);
            if (player == null || player.distanceToSqr(this) > 72.0) {
                tradingWith = null; // walked off or logged out — the panel closes
            } else {
                getNavigation().stop();
                getLookControl().setLookAt(player, 30.0F, 30.0F);
            }
        }
    }

    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    public boolean requiresCustomPersistence() {
        return true;
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    /**
     * Every hit by a player adds a strike to that player's relationship and
     * closes the panel; the player is warned, or told the keeper is done
     * with them once burned.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt && !level().isClientSide && source.getEntity() instanceof Player player) {
            Relationship r = relationship(player);
            r.strikes++;
            tradingWith = null;
            player.displayClientMessage(Component.translatable(
                    r.burned()
                            ? "message.streettrade.supplier.burned_now"
                            : "message.streettrade.supplier.warning", firstName), false);
        }
        return hurt;
    }

    public Relationship relationship(Player player) {
        return relationships.computeIfAbsent(player.getUUID(), id -> new Relationship());
    }

    private long today() {
        return level().getGameTime() / DAY;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            Relationship r = relationship(player);

            // Burned players get nothing.
            if (r.burned()) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.supplier.refuses", firstName), true);
                return InteractionResult.CONSUME;
            }

            // First meeting: the starter kit, once.
            if (!r.starterGiven) {
                r.starterGiven = true;
                for (ItemStack gift : supplierType().starter()) {
                    if (!player.addItem(gift)) player.drop(gift, false);
                }
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.supplier.starter." + supplierType().key(), firstName, 3), false);
            }

            tradingWith = player.getUUID();
            PacketDistributor.sendToPlayer(serverPlayer, stateFor(player, SupplierStatePayload.Result.NONE));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** The open panel's state: prices per level, daily stock, unlocks, and the contact option. */
    public SupplierStatePayload stateFor(Player player, SupplierStatePayload.Result result) {
        Relationship r = relationship(player);
        int level = r.level();
        long day = today();
        List<SupplierCatalog.Offer> offers = offers();
        List<SupplierStatePayload.Line> lines = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            SupplierCatalog.Offer offer = offers.get(i);
            lines.add(new SupplierStatePayload.Line(
                    offer.priceAt(level),
                    r.remainingToday(offers, i, day),
                    level >= offer.minLevel()));
        }
        return new SupplierStatePayload(
                getId(), getDisplayName(), supplierType().ordinal(),
                supplierType().next() != null,
                level, r.spent, MoneyAPI.cashCarried(player),
                lines, result.ordinal());
    }

    /** Server verb for offer buys, repeatable up to the daily cap. */
    public SupplierStatePayload.Result buy(ServerPlayer player, int offerIndex, int units) {
        SupplierStatePayload.Result result = tryBuy(player, offerIndex, units);
        PacketDistributor.sendToPlayer(player, stateFor(player, result));
        return result;
    }

    SupplierStatePayload.Result tryBuy(Player player, int offerIndex, int units) {
        List<SupplierCatalog.Offer> offers = offers();
        if (offerIndex < 0 || offerIndex >= offers.size() || units <= 0 || units > 64) {
            return SupplierStatePayload.Result.NONE;
        }
        if (player.distanceToSqr(this) > TRADE_RANGE * TRADE_RANGE || !isAlive()) {
            return SupplierStatePayload.Result.TOO_FAR;
        }
        Relationship r = relationship(player);
        if (r.burned()) {
            return SupplierStatePayload.Result.BURNED;
        }
        SupplierCatalog.Offer offer = offers.get(offerIndex);
        int level = r.level();
        if (level < offer.minLevel()) {
            return SupplierStatePayload.Result.LOCKED;
        }
        long day = today();
        int allowed = Math.min(units, r.remainingToday(offers, offerIndex, day));
        if (allowed <= 0) {
            return SupplierStatePayload.Result.LIMIT;
        }
        long price = offer.priceAt(level) * allowed;
        if (!MoneyAPI.payCash(player, price)) {
            return SupplierStatePayload.Result.NO_CASH;
        }
        r.spent += price;
        r.bought(offers, offerIndex, allowed, day);

        // Hand over the goods, dropping what doesn't fit.
        for (int i = 0; i < allowed; i++) {
            ItemStack goods = offer.stack();
            if (!player.addItem(goods)) {
                player.drop(goods, false);
            }
        }
        tradingWith = player.getUUID();
        playSound(SoundEvents.BUNDLE_INSERT, 1.0F, 0.9F);
        return SupplierStatePayload.Result.BOUGHT;
    }

    /**
     * Asks the keeper to introduce the player to the next supplier in the
     * chain. Needs relationship level 2; a failed attempt starts a cooldown.
     */
    public void contact(ServerPlayer player) {
        Relationship r = relationship(player);
        long now = level().getGameTime();
        SupplierStatePayload.Result result;
        if (player.distanceToSqr(this) > TRADE_RANGE * TRADE_RANGE || !isAlive()) {
            result = SupplierStatePayload.Result.TOO_FAR;
        } else if (r.burned()) {
            result = SupplierStatePayload.Result.BURNED;
        } else if (supplierType().next() == null) {
            result = SupplierStatePayload.Result.NONE;
        } else if (r.level() < 2) {
            result = SupplierStatePayload.Result.LOCKED;
        } else if (now < contactRetryAt) {
            result = SupplierStatePayload.Result.CONTACT_FAILED;
        } else {
            result = SupplierHideouts.introduce((ServerLevel) level(), this, player, firstName);
            contactRetryAt = now + (result == SupplierStatePayload.Result.CONTACT_FAILED
                    ? CONTACT_RETRY : 20L);
        }
        // Stays the trading partner: the panel is open, the keeper holds still.
        tradingWith = player.getUUID();
        PacketDistributor.sendToPlayer(player, stateFor(player, result));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SupplierType", supplierType().key());
        tag.putString("FirstName", firstName);
        if (home != null) {
            tag.putLong("Home", home.asLong());
        }
        if (village != null) {
            tag.putLong("Village", village.asLong());
        }

        ListTag list = new ListTag();
        relationships.forEach((id, r) -> {
            CompoundTag entry = r.save();
            entry.putUUID("Player", id);
            list.add(entry);
        });
        tag.put("Relationships", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(TYPE, SupplierType.byKey(tag.getString("SupplierType")).ordinal());
        if (tag.contains("FirstName")) {
            firstName = tag.getString("FirstName");
        }
        applyName();
        if (tag.contains("Home")) {
            setHome(BlockPos.of(tag.getLong("Home")));
        }
        village = tag.contains("Village") ? BlockPos.of(tag.getLong("Village")) : null;

        relationships.clear();
        for (Tag t : tag.getList("Relationships", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.hasUUID("Player")) {
                relationships.put(entry.getUUID("Player"), Relationship.load(entry));
            }
        }
    }
}
