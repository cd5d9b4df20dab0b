/*
 * A trader mob that turns a player's carried dirty cash into clean cash notes and keeps a
 * percentage cut that each entity holds for itself. finalizeSpawn rolls a name and the cut from
 * the config range and anchors the home position. setHome turns that home into the movement
 * restriction that MoveTowardsRestrictionGoal walks back into. mobInteract does the exchange on
 * the server, and the home and cut survive reloads through the save and read methods. On death the
 * entity releases its VillageResidents slot under the "launderer" key, its home and its UUID.
 */
package com.obnerel.streettrade.laundering;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.village.VillageResidents;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

import org.jetbrains.annotations.Nullable;

/**
 * Money launderer. Right-click with dirty cash: he keeps a cut and hands
 * back the rest as clean cash notes. He stays within a fixed radius of the
 * position he spawned at. Despawning never happens and the entity is not
 * leashable.
 */
public class LaundererEntity extends PathfinderMob {

    /** Wander range around the home position. */
    private static final int HOME_RADIUS = 16;

    /**
     * Display names; spawn picks one at random and puts it into the translated custom name.
     */
    private static final String[] NAMES = {"Vito", "Dragan", "Ronny", "Sascha", "Enzo", "Milan", "Rocco", "Yuri"};

    /**
     * Centre of the wander restriction; it stays at the origin until setHome runs, which
     * finalizeSpawn and readAdditionalSaveData both do.
     */
    private BlockPos home = BlockPos.ZERO;
    /**
     * The percentage of each exchange the launderer keeps; 25 holds only until spawn rolls a new
     * value or a save is read.
     */
    private int cutPercent = 25;

    public LaundererEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        if (getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
        setPersistenceRequired(); // never despawns
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.45)
                .add(Attributes.FOLLOW_RANGE, HOME_RADIUS);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        // Walks back when he has left the restriction around his home.
        goalSelector.addGoal(2, new MoveTowardsRestrictionGoal(this, 0.6));
        goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 0.4));
        goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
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
        setCustomName(Component.translatable("name.streettrade.launderer", NAMES[r.nextInt(NAMES.length)]));
        int min = Config.LAUNDERER_CUT_MIN.get();
        int max = Math.max(min, Config.LAUNDERER_CUT_MAX.get());
        // The roll is inclusive: with min 20 and max 30, nextInt(11) gives 0 to 10, so the cut
        // lands in 20 to 30. A configured max below min collapses the range to exactly min.
        cutPercent = min + r.nextInt(max - min + 1);
        // Home is taken at the spawn position before super.finalizeSpawn runs.
        setHome(blockPosition());
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    public void setHome(BlockPos pos) {
        this.home = pos.immutable();
        restrictTo(this.home, HOME_RADIUS);
    }

    public int getCutPercent() {
        return cutPercent;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success so the hand animates; the exchange and the messages
        // happen in the server call.
        if (level().isClientSide) return InteractionResult.SUCCESS;

        long dirty = MoneyAPI.dirtyCashCarried(player);
        // With nothing to wash he only shows his name and cut as an action-bar offer.
        if (dirty <= 0) {
            player.displayClientMessage(
                    Component.translatable("message.streettrade.launderer.offer", getName(), cutPercent), true);
            return InteractionResult.CONSUME;
        }

        // The clean amount is worked out from what takeDirtyCash reports as removed, not from the
        // amount asked for.
        long taken = MoneyAPI.takeDirtyCash(player, dirty);
        // Integer maths truncates toward zero: 999 taken at a 25 percent cut gives 999*75/100 =
        // 749.
        long clean = taken * (100 - cutPercent) / 100;
        for (ItemStack notes : MoneyAPI.cash(clean)) {
            // Notes that do not fit in the inventory are dropped at the player instead of being
            // lost.
            if (!player.addItem(notes)) player.drop(notes, false);
        }
        playSound(SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.3F);
        player.displayClientMessage(Component.translatable("message.streettrade.launderer.washed",
                getName(), MoneyAPI.format(taken), MoneyAPI.format(clean)), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel server) {
            // This runs after super.die and only on the server, because VillageResidents needs a
            // ServerLevel.
            VillageResidents.get(server).release("launderer", home, getUUID());
        }
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        // Only forced mounting is passed on; an ordinary attempt, such as a boat or minecart
        // picking him up, returns false.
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
        tag.putLong("Home", home.asLong());
        tag.putInt("CutPercent", cutPercent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setHome(BlockPos.of(tag.getLong("Home")));
        // A loaded cut is clamped to 0 to 100 and falls back to 25 when the tag is missing;
        // setHome above also reapplies the restriction.
        cutPercent = tag.contains("CutPercent") ? Math.max(0, Math.min(100, tag.getInt("CutPercent"))) : 25;
    }
}
