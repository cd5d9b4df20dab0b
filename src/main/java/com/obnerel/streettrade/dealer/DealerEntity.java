package com.obnerel.streettrade.dealer;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.customer.CustomerEntity;
import com.obnerel.streettrade.police.Informants;
import com.obnerel.streettrade.police.PoliceEntity;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.trade.Product;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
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
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A hired dealer. He stays near his home post and, while stocked, periodically
 * looks for a nearby customer who wants something in his stash, chases them and
 * sells to them.
 *
 * GOODS FOR CASH. The boss loads the dealer with product and collects the takings
 * later as dirty cash; the dealer keeps his cut of every sale.
 *
 * POLICE. If police are near when a sale is made, there is a chance of arrest that
 * grows with the village's heat. On arrest the stock and takings are seized, the
 * village heats up, and the boss is named to the informants for a number of days.
 *
 * INTERACTION (boss only): right-click with a sold product hands over as much as
 * fits; right-click empty-handed pays out the takings or shows a status report;
 * shift-right-click empty-handed dismisses him, returning stock and takings.
 * Players other than the boss cannot hurt him.
 */
public class DealerEntity extends PathfinderMob {

    public static final int STASH_SLOTS = 4;

    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(DealerEntity.class, EntityDataSerializers.INT);

    /** Blocks from home a dealer may roam to prowl for a customer. */
    private static final int HOME_RADIUS = 32;

    /** Ticks between "scan for a customer" passes while stocked. */
    private static final int WORK_INTERVAL = 100;

    /** How close a dealer must get before it closes the deal. */
    private static final double SALE_REACH = 2.5;

    /** Only police within this range put a sale at risk of arrest. */
    private static final int POLICE_RANGE = 24;

    /** Hard ceiling on the per-sale arrest chance, however hot the village. */
    private static final double MAX_ARREST_CHANCE = 0.75;

    private static final long DAY = 24000L;

    /**
     * How many ticks a dealer stays on one customer before giving up on them.
     */
    private static final int GIVE_UP_TICKS = 600;

    @Nullable private UUID owner;
    private String ownerName = "";
    private String firstName = "Dealer";
    private BlockPos home = BlockPos.ZERO;
    private int cutPercent = 20;
    private final NonNullList<ItemStack> stash = NonNullList.withSize(STASH_SLOTS, ItemStack.EMPTY);
    /** Dirty takings collected from sales. */
    private long takings;
    private int sales;

    /** The customer currently being chased (a live, spawned CustomerEntity). */
    @Nullable private UUID target;
    private int chasing;
    /** Customers an earlier chase gave up on, and when the dealer may try them again. */
    private final Map<UUID, Long> givenUp = new HashMap<>();
    /** How long a written-off customer stays out of the chase list. */
    private static final long GIVE_UP_FOR = DAY / 4;

    public DealerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        if (getNavigation() instanceof GroundPathNavigation ground) {
            ground.setCanOpenDoors(true);
        }
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Guard goal: stay within the zone, close to home - except mid-chase.
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.6) {
            @Override
            public boolean canUse() {
                return target == null && super.canUse();
            }
        });
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.45) {
            @Override
            public boolean canUse() {
                return target == null && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return target == null && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(5, new RandomLookAroundGoal(this));
    }

    /** Hire the dealer: assigns the boss and the post. */
    public void hire(Player boss, int variant, String name, BlockPos village, int cut) {
        this.owner = boss.getUUID();
        this.ownerName = boss.getGameProfile().getName();
        this.entityData.set(VARIANT, variant);
        this.firstName = name;
        this.cutPercent = Math.max(0, Math.min(100, cut));
        setHome(village);
        applyName();
    }

    private void applyName() {
        setCustomName(Component.translatable("name.streettrade.dealer", firstName));
    }

    /** Set the post and restrict the dealer to the area around it. */
    public void setHome(BlockPos pos) {
        this.home = pos.immutable();
        this.restrictTo(home, HOME_RADIUS);
    }

    public int getVariant() {
        return Math.floorMod(entityData.get(VARIANT), 12);
    }

    private boolean isOwner(Player p) {
        return owner != null && owner.equals(p.getUUID());
    }

    private int stashUnits() {
        int total = 0;
        for (ItemStack s : stash) total += s.getCount();
        return total;
    }

    // --- Selling --------------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel server)) return;
        if (target != null) {
            work(server);
            return;
        }
        if (tickCount % WORK_INTERVAL != 0) return;
        if (stashUnits() <= 0) return;
        findCustomer(server);
    }

    /** Lock onto the nearest spawned customer who wants something in stock. */
    private void findCustomer(ServerLevel server) {
        long now = server.getGameTime();
        givenUp.values().removeIf(until -> until <= now);

        List<CustomerEntity> found = server.getEntitiesOfClass(
                CustomerEntity.class, new AABB(home).inflate(HOME_RADIUS),
                c -> !givenUp.containsKey(c.getUUID()) && c.wantsAnyOf(stash, now));
        CustomerEntity best = null;
        for (CustomerEntity candidate : found) {
            if (best == null || candidate.distanceToSqr(this) < best.distanceToSqr(this)) {
                best = candidate;
            }
        }
        if (best != null) {
            target = best.getUUID();
            chasing = 0;
        }
    }

    /** Chase the locked customer and close when in reach - up to
     *  GIVE_UP_TICKS of chasing before writing them off. */
    private void work(ServerLevel server) {
        Entity ent = server.getEntity(target);
        if (!(ent instanceof CustomerEntity customer) || !customer.isAlive()) {
            target = null;
            return;
        }

        if (++chasing > GIVE_UP_TICKS) {
            givenUp.put(customer.getUUID(), server.getGameTime() + GIVE_UP_FOR);
            target = null;
            return;
        }

        getLookControl().setLookAt(customer, 30.0f, 30.0f);
        if (distanceToSqr(customer) <= SALE_REACH * SALE_REACH) {
            getNavigation().stop();
            target = null;
            long taken = customer.buyFromDealer(server, stash);
            if (taken <= 0) return;

            // Normalize slots emptied by the sale; book the payment minus the cut.
            for (int i = 0; i < stash.size(); i++) {
                if (stash.get(i).isEmpty()) stash.set(i, ItemStack.EMPTY);
            }
            takings += taken * (100 - cutPercent) / 100L;
            sales++;
            if (riskArrest(server)) arrest(server);
            return;
        }

        // Re-path toward the customer every 20 ticks rather than every tick.
        if (chasing % 20 == 1) getNavigation().moveTo(customer, 0.8);
    }

    /** Rolls for an arrest if police are nearby; the chance grows with village heat. */
    private boolean riskArrest(ServerLevel server) {
        var patrol = server.getEntitiesOfClass(
                PoliceEntity.class, this.getBoundingBox().inflate(POLICE_RANGE));
        if (patrol.isEmpty()) return false;
        double heat = VillageHeat.get(server).heat(server, home);
        double chance = Math.min(MAX_ARREST_CHANCE,
                Config.DEALER_ARREST_BASE.get() + heat * Config.DEALER_ARREST_PER_HEAT.get());
        return getRandom().nextDouble() < chance;
    }

    // --- Getting caught -------------------------------------

    /**
     * The dealer is taken. Takings and stock are seized, the boss is put on the name
     * list, and the dealer is removed from the level.
     */
    private void arrest(ServerLevel server) {
        VillageHeat.get(server).add(server, home, Config.HEAT_PER_SEARCH.get() * 2.0);

        if (owner != null) {
            long sentenceEnds = server.getGameTime() + (long) (Config.DEALER_TALK_DAYS.get() * DAY);
            Informants.get(server).name(owner, sentenceEnds);
            ServerPlayer boss = server.getServer().getPlayerList().getPlayer(owner);
            if (boss != null) {
                boss.displayClientMessage(Component.translatable(
                        "message.streettrade.dealer.arrested", firstName,
                        MoneyAPI.format(takings)), false);
            }
        }

        // Witnesses who aren't the boss.
        for (Player nearby : server.players()) {
            if (nearby.distanceToSqr(this) < 48 * 48 && !isOwner(nearby)) {
                nearby.displayClientMessage(Component.translatable(
                        "message.streettrade.dealer.arrested_seen", firstName), true);
            }
        }

        playSound(SoundEvents.IRON_DOOR_CLOSE, 1.0f, 0.8f);
        stash.replaceAll(s -> ItemStack.EMPTY);
        takings = 0;
        discard();
    }

    // --- Interaction ----------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!isOwner(player)) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dealer.not_yours", firstName, ownerName), true);
            return InteractionResult.CONSUME;
        }

        ItemStack held = player.getItemInHand(hand);

        // Load product: as much of the stack as fits goes in.
        if (Product.sold(held) != null) {
            int moved = handOver(held);
            if (moved == 0) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.dealer.full", firstName), true);
            } else {
                held.shrink(moved);
                playSound(SoundEvents.BUNDLE_INSERT, 1.0f, 1.0f);
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.dealer.took", firstName, moved, stashUnits()), true);
            }
            return InteractionResult.CONSUME;
        }

        // Any other held item: the interaction is theirs, not the dealer's.
        if (!held.isEmpty()) return InteractionResult.PASS;

        // Shift + empty hand: dismiss - stock and takings back to the boss.
        if (player.isShiftKeyDown()) {
            dismiss(player);
            return InteractionResult.CONSUME;
        }

        // Plain empty hand: pay out the takings as dirty cash, or show the status report.
        if (takings > 0) {
            long cash = takings;
            takings = 0;
            MoneyAPI.dirtyCash(cash).forEach(b -> StationBlock.give(player, b));
            playSound(SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.2f);
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dealer.paid", firstName,
                    MoneyAPI.format(cash), stashUnits()), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dealer.status", firstName, stashUnits(), sales, cutPercent), true);
        }
        return InteractionResult.CONSUME;
    }

    /** Put as much of the stack as fits in the stash; the rest stays in the hand. */
    private int handOver(ItemStack held) {
        int left = held.getCount();
        for (int i = 0; i < stash.size() && left > 0; i++) {
            ItemStack slot = stash.get(i);
            if (slot.isEmpty()) {
                stash.set(i, held.copyWithCount(left));
                left = 0;
            } else if (ItemStack.isSameItemSameComponents(slot, held)) {
                int room = slot.getMaxStackSize() - slot.getCount();
                int moved = Math.min(left, room);
                slot.grow(moved);
                left -= moved;
            }
        }
        return held.getCount() - left;
    }

    private void dismiss(Player player) {
        stash.forEach(s -> {
            if (!s.isEmpty()) StationBlock.give(player, s.copy());
        });
        stash.replaceAll(s -> ItemStack.EMPTY);
        if (takings > 0) {
            MoneyAPI.dirtyCash(takings).forEach(b -> StationBlock.give(player, b));
        }
        player.displayClientMessage(Component.translatable(
                "message.streettrade.dealer.dismissed", firstName,
                MoneyAPI.format(takings)), true);
        takings = 0;
        discard();
    }

    // --- Death / damage -------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Among players, only the boss can hurt his own dealer.
        if (source.getEntity() instanceof Player attacker && !isOwner(attacker)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide) {
            stash.forEach(s -> {
                if (!s.isEmpty()) spawnAtLocation(s.copy());
            });
            stash.replaceAll(s -> ItemStack.EMPTY);
            if (takings > 0) {
                MoneyAPI.dirtyCash(takings).forEach(this::spawnAtLocation);
                takings = 0;
            }
        }
        super.die(source);
    }

    // --- Persistence & misc ---------------------------------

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
    protected SoundEvent getHurtSound(DamageSource s) {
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
        HolderLookup.Provider regs = this.registryAccess();
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.putString("FirstName", firstName);
        tag.putInt("Variant", entityData.get(VARIANT));
        tag.putLong("Home", home.asLong());
        tag.putInt("CutPercent", cutPercent);
        tag.putLong("Takings", takings);
        tag.putInt("Sales", sales);
        ListTag stacks = new ListTag();
        for (ItemStack s : stash) {
            if (!s.isEmpty()) stacks.add(s.save(regs));
        }
        tag.put("Stash", stacks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        HolderLookup.Provider regs = this.registryAccess();
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        if (tag.contains("FirstName")) firstName = tag.getString("FirstName");
        applyName();
        entityData.set(VARIANT, tag.getInt("Variant"));
        setHome(BlockPos.of(tag.getLong("Home")));
        cutPercent = tag.contains("CutPercent")
                ? Math.max(0, Math.min(100, tag.getInt("CutPercent"))) : 20;
        takings = Math.max(0, tag.getLong("Takings"));
        sales = tag.getInt("Sales");

        stash.replaceAll(s -> ItemStack.EMPTY);
        int i = 0;
        for (Tag t : tag.getList("Stash", Tag.TAG_COMPOUND)) {
            if (i >= STASH_SLOTS) break;
            stash.set(i++, ItemStack.parseOptional(regs, (CompoundTag) t));
        }
    }
}
