/*
 * A villager-like mob buys products from players and from dealers, and each one likes a random set
 * of products at rolled prices. Spawning rolls its look, name, tastes and appetite, and makes the
 * first demand due at once. aiStep keeps a synced "wants" flag in step with game time against
 * nextDemandAt, and clients use that flag for particles. Player sales through mobInteract and
 * stash sales through buyFromDealer both go through finishSale, which sets the next demand time,
 * rerolls appetite and adds village heat. Per-player sale counts decide whether a burner phone can
 * turn this customer into a DealerEntity. Saves hold the price map plus the old single-taste
 * fields, and loading migrates saves that lack the map.
 */
package com.obnerel.streettrade.customer;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.dealer.DealerEntity;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.registry.ModEntities;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public class CustomerEntity extends PathfinderMob {

    /**
     * Number of looks; getVariant wraps the synced value into 0 to 11.
     */
    public static final int VARIANTS = 12;

    /**
     * Rolled in finalizeSpawn, stored under "Variant", and handed to the dealer on recruitment.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(CustomerEntity.class, EntityDataSerializers.INT);
    /**
     * Set on the server at most once per 20 ticks in aiStep and cleared at once by finishSale;
     * clients read it only to spawn particles.
     */
    private static final EntityDataAccessor<Boolean> WANTS =
            SynchedEntityData.defineId(CustomerEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Block radius passed to restrictTo around home, which MoveTowardsRestrictionGoal walks the
     * customer back into.
     */
    private static final int HOME_RADIUS = 24;
    /**
     * Ticks in one game day, the unit for spacing demands in finishSale.
     */
    private static final long DAY = 24000L;
    private static final String[] NAMES = {
            "Kevin", "Dennis", "Marco", "Jessica", "Tim", "Lena", "Chris", "Mike",
            "Sandra", "Jonas", "Tobi", "Sven", "Nina", "Alex", "Dani", "Paul",
            "Jenny", "Rico", "Steffi", "Basti"
    };

    /**
     * Codes of the old "Taste" field, where 0 meant weed only, 1 hash only and 2 both.
     */
    private static final int OLD_TASTE_HASH = 1;
    private static final int OLD_TASTE_BOTH = 2;

    private BlockPos home = BlockPos.ZERO;
    /**
     * Game time from which a demand is due; sales, the wants flag and wantsAnyOf all compare the
     * current time against it with >=.
     */
    private long nextDemandAt;
    /**
     * Most items taken in one sale, rerolled to 1 to 3 after each sale.
     */
    private int appetite = 1;
    /**
     * Keys are the liked products, values their prices in cents; EnumMap iterates in Product
     * declaration order, so tasteList and saves follow that order.
     */
    private final Map<Product, Integer> prices = new EnumMap<>(Product.class);
    /** Sales per player; recruiting needs enough of them. */
    private final Map<UUID, Integer> purchases = new HashMap<>();

    public CustomerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Lets path finding plan routes through doors, which OpenDoorGoal then opens.
        if (getNavigation() instanceof GroundPathNavigation nav) nav.setCanOpenDoors(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(WANTS, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win, so floating and panic come before door use, returning home and
        // strolling.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new PanicGoal(this, 1.2));
        goalSelector.addGoal(2, new OpenDoorGoal(this, true));
        goalSelector.addGoal(3, new MoveTowardsRestrictionGoal(this, 0.6));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.5));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        RandomSource r = getRandom();
        entityData.set(VARIANT, r.nextInt(VARIANTS));
        setCustomName(Component.literal(NAMES[r.nextInt(NAMES.length)]));
        // Prices are cleared before rolling, so a second call never mixes old and new tastes.
        prices.clear();
        rollTastes(r, List.of(Product.values()));
        // When no product passed its roll, weed is added so the customer likes at least one
        // product.
        if (prices.isEmpty()) prices.put(Product.WEED, Product.WEED.rollPrice(r));
        appetite = 1 + r.nextInt(3);
        // first demand right away
        nextDemandAt = level.getLevel().getGameTime();
        // The spawn position becomes home, so wandering is held to HOME_RADIUS around it.
        setHome(blockPosition());
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    /** Each product is liked with its share as percent chance and then gets a rolled price. */
    private void rollTastes(RandomSource r, List<Product> products) {
        for (Product product : products) {
            if (r.nextInt(100) < product.share()) prices.put(product, product.rollPrice(r));
        }
    }

    public void setHome(BlockPos pos) {
        // Storing an immutable copy keeps home fixed even when the caller passes a mutable
        // position.
        this.home = pos.immutable();
        restrictTo(home, HOME_RADIUS);
    }

    public BlockPos getHome() {
        return home;
    }

    public int getVariant() {
        // floorMod keeps odd saved values in range, so -1 becomes 11 and 13 becomes 1.
        return Math.floorMod(entityData.get(VARIANT), VARIANTS);
    }

    public boolean wants() {
        return entityData.get(WANTS);
    }

    public boolean likes(Product product) {
        return prices.containsKey(product);
    }

    @Nullable
    public Integer priceOf(Product product) {
        return prices.get(product);
    }

    private String name() {
        return getName().getString();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        Level level = level();
        if (!level.isClientSide) {
            // The flag can lag up to 19 ticks behind the real due time, while sales check the time
            // directly.
            if (tickCount % 20 == 0) {
                entityData.set(WANTS, level.getGameTime() >= nextDemandAt);
            }
        } else if (wants() && getRandom().nextInt(30) == 0) {
            level.addParticle(ParticleTypes.HAPPY_VILLAGER, getRandomX(0.5),
                    getY() + 2.1, getRandomZ(0.5), 0.0, 0.02, 0.0);
        }
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        // only rides when forced
        return force && super.startRiding(vehicle, true);
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Customers never despawn by distance and are always kept when the chunk is saved.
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
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Level level = level();
        // Null when the held stack is not a product this code can sell.
        Product product = Product.sold(stack);
        boolean phone = stack.is(ModItems.BURNER_PHONE.get());
        // contraband that isn't a sellable product
        boolean loose = product == null && stack.is(ModTags.CONTRABAND);

        // The client cannot see tastes or timers, so it reports SUCCESS for any stack the server
        // would handle and PASS otherwise.
        if (level.isClientSide) {
            return (product != null || loose || phone || stack.isEmpty())
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(level instanceof ServerLevel server)) return InteractionResult.PASS;

        // The due check is taken once here and used by both the sale and the empty-hand branches.
        long now = level.getGameTime();
        boolean ready = now >= nextDemandAt;

        // The phone is checked before products and before the due time, so recruiting never waits
        // for a demand.
        if (phone) return recruit(server, player, stack);

        if (product != null) {
            Integer price = prices.get(product);
            // A disliked product is refused before the due check, so the player learns about the
            // taste even between demands.
            if (price == null) {
                // refused: nothing is consumed and the demand timer stays
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.customer.not_my_thing", name(), product.displayName()), true);
                return InteractionResult.CONSUME;
            }
            if (!ready) {
                say(player, "message.streettrade.customer.not_now");
                return InteractionResult.CONSUME;
            }
            // With a stack of 5, appetite 2 and a price of 1000, sold is 2 and total is 2000
            // cents.
            int sold = Math.min(stack.getCount(), appetite);
            // The cast to long keeps a large price times count from overflowing int.
            long total = (long) sold * price;
            stack.consume(sold, player);
            // Cash the inventory cannot hold is dropped in the world instead of being lost.
            for (ItemStack notes : MoneyAPI.dirtyCash(total)) {
                if (!player.addItem(notes)) player.drop(notes, false);
            }
            // One count per sale, not per item; only these sales count towards recruiting, and
            // stash sales to dealers do not.
            purchases.merge(player.getUUID(), 1, Integer::sum);
            finishSale(server, product, sold);
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.customer.bought",
                    name(), sold, product.displayName(), MoneyAPI.format(total)), true);
            return InteractionResult.CONSUME;
        }

        if (loose) {
            say(player, "message.streettrade.customer.loose");
            return InteractionResult.CONSUME;
        }
        // An empty hand lists the liked products when a demand is due and otherwise gets the
        // not-now line.
        if (stack.isEmpty()) {
            if (ready) {
                player.displayClientMessage(Component.translatable(
                        "message.streettrade.customer.asks", name(), tasteList()), true);
            } else {
                say(player, "message.streettrade.customer.not_now");
            }
            return InteractionResult.CONSUME;
        }
        // Other held items pass, so their own use can run.
        return InteractionResult.PASS;
    }

    private void finishSale(ServerLevel server, Product product, int sold) {
        // The factor runs from 0.6 to 1.4 days, or 14400 to 33600 ticks; a roll of 0.5 gives 1.0
        // day, so the next demand is due 24000 ticks after the sale.
        nextDemandAt = server.getGameTime() + (long) (DAY * (0.6 + getRandom().nextDouble() * 0.8));
        appetite = 1 + getRandom().nextInt(3);
        entityData.set(WANTS, false);
        // Heat scales with the config value, the product's heat and the number of items, and it is
        // added at home rather than where the sale took place.
        VillageHeat.get(server).add(server, home, Config.HEAT_PER_SALE.get() * product.heat() * sold);
        playSound(SoundEvents.BUNDLE_INSERT, 1f, 1f);
    }

    private Component tasteList() {
        MutableComponent out = Component.empty();
        // Separators come before every entry but the first, and the last uses the "and" key, so
        // three products read "A, B and C"; with one product no separator is added.
        int i = 0, last = prices.size() - 1;
        for (Product product : prices.keySet()) {
            if (i > 0) {
                out.append(Component.translatable(i == last
                        ? "message.streettrade.customer.list_and"
                        : "message.streettrade.customer.list_comma"));
            }
            out.append(product.displayName());
            i++;
        }
        return out;
    }

    /**
     * Buys from the first liked stack in a dealer's stash, if a demand is due,
     * and returns the total price.
     */
    public long buyFromDealer(ServerLevel server, List<ItemStack> stash) {
        // Returns 0 without touching the stash when no demand is due.
        if (server.getGameTime() < nextDemandAt) return 0;
        for (ItemStack stack : stash) {
            Product product = Product.sold(stack);
            Integer price = product == null ? null : prices.get(product);
            // Stacks that are not products or not liked are skipped; only the first liked stack is
            // bought from.
            if (price == null) continue;
            int sold = Math.min(stack.getCount(), appetite);
            // The stash stack is shrunk in place, so the caller's list holds the reduced counts
            // afterwards.
            stack.shrink(sold);
            finishSale(server, product, sold);
            // The return value is the full price in cents; splitting it with the dealer is left to
            // the caller.
            return (long) sold * price;
        }
        return 0;
    }

    /** Pure check — changes nothing. */
    public boolean wantsAnyOf(List<ItemStack> stash, long now) {
        // Uses the time passed in instead of reading the level, and changes no state.
        if (now < nextDemandAt) return false;
        for (ItemStack stack : stash) {
            Product product = Product.sold(stack);
            if (product != null && prices.containsKey(product)) return true;
        }
        return false;
    }

    /** Turns this customer into the player's dealer once trusted and the fee is paid. */
    private InteractionResult recruit(ServerLevel server, Player player, ItemStack phone) {
        // Counts are per player, so sales to one player do not earn trust for another.
        int known = purchases.getOrDefault(player.getUUID(), 0);
        int needed = Config.DEALER_MIN_PURCHASES.get();
        if (known < needed) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dealer.not_trusted", name(), needed - known), true);
            return InteractionResult.CONSUME;
        }
        // The config holds whole dollars, so 50 becomes a fee of 5000 cents.
        long fee = Config.DEALER_HIRE_DOLLARS.get() * 100L;
        // A fee of zero or less skips payment entirely.
        if (fee > 0 && !MoneyAPI.payCash(player, fee)) {
            player.displayClientMessage(Component.translatable(
                    "message.streettrade.dealer.no_cash", name(), MoneyAPI.format(fee)), true);
            return InteractionResult.CONSUME;
        }
        DealerEntity dealer = ModEntities.DEALER.get().create(server);
        if (dealer == null) return InteractionResult.FAIL;
        dealer.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        // The dealer keeps this customer's look, name and home, plus the configured cut
        // percentage.
        dealer.hire(player, getVariant(), name(), home, Config.DEALER_CUT_PERCENT.get());
        server.addFreshEntity(dealer);
        // The phone is used up only after the dealer has been added to the world.
        phone.consume(1, player);
        playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1f, 1.2f);
        player.displayClientMessage(Component.translatable(
                "message.streettrade.dealer.hired", name(), Config.DEALER_CUT_PERCENT.get()), false);
        // The customer is removed after the dealer takes its place, so the two never both remain.
        discard();
        return InteractionResult.CONSUME;
    }

    private void say(Player player, String key) {
        player.displayClientMessage(Component.translatable(key, name()), true);
    }

    // Saves the current layout, but still reads saves with the old single-taste fields.

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Variant", entityData.get(VARIANT));
        tag.putLong("Home", home.asLong());
        tag.putLong("NextDemandAt", nextDemandAt);
        tag.putInt("Appetite", appetite);
        CompoundTag priceTag = new CompoundTag();
        // Product keys are the tag names, matched again by Product.byKey on load.
        prices.forEach((product, cents) -> priceTag.putInt(product.key(), cents));
        tag.put("Prices", priceTag);

        // legacy single-taste fields: 0 weed, 1 hash, 2 both
        boolean weed = prices.containsKey(Product.WEED);
        boolean hash = prices.containsKey(Product.HASH);
        // Both liked gives 2 and hash only gives 1; every other mix is written as 0.
        tag.putInt("Taste", weed && hash ? OLD_TASTE_BOTH : hash ? OLD_TASTE_HASH : 0);
        // Disliked products still get the default prices written, so the old price fields are
        // never absent.
        tag.putInt("PriceCents", prices.getOrDefault(Product.WEED, 1000));
        tag.putInt("HashPriceCents", prices.getOrDefault(Product.HASH, 2600));

        ListTag list = new ListTag();
        // Each entry pairs a player UUID with that player's sale count.
        purchases.forEach((id, count) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", id);
            entry.putInt("Count", count);
            list.add(entry);
        });
        tag.put("Purchases", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(VARIANT, tag.getInt("Variant"));
        // setHome reapplies the wander restriction, which the saved position alone would not do.
        setHome(BlockPos.of(tag.getLong("Home")));
        nextDemandAt = tag.getLong("NextDemandAt");
        // A missing "Appetite" reads as 0 and is raised to 1, so every sale takes at least one
        // item.
        appetite = Math.max(1, tag.getInt("Appetite"));
        prices.clear();
        // Type 10 is the compound tag type, so a "Prices" entry of another type falls through to
        // migration.
        if (tag.contains("Prices", 10)) {
            CompoundTag priceTag = tag.getCompound("Prices");
            for (String key : priceTag.getAllKeys()) {
                Product product = Product.byKey(key);
                // Keys with no matching product are dropped.
                if (product != null) prices.put(product, priceTag.getInt(key));
            }
        } else {
            // migrate the old fixed single-taste model
            int taste = Math.floorMod(tag.getInt("Taste"), 3);
            if (taste != OLD_TASTE_HASH) {
                prices.put(Product.WEED, tag.contains("PriceCents") ? tag.getInt("PriceCents") : 1000);
            }
            if (taste == OLD_TASTE_HASH || taste == OLD_TASTE_BOTH) {
                prices.put(Product.HASH, tag.contains("HashPriceCents") ? tag.getInt("HashPriceCents") : 2600);
            }
            // Migrated customers also roll for the newer products, with the same chances as at
            // spawn.
            rollTastes(getRandom(), List.of(Product.SHROOMS, Product.PILLS, Product.CRYSTAL, Product.COCAINE));
        }
        // Applies after both paths, so an empty saved map still leaves weed at 1000 cents.
        if (prices.isEmpty()) prices.put(Product.WEED, 1000);
        purchases.clear();
        // Only compound entries are listed, and entries without a player UUID are skipped.
        for (Tag t : tag.getList("Purchases", 10)) {
            CompoundTag entry = (CompoundTag) t;
            if (entry.hasUUID("Player")) purchases.put(entry.getUUID("Player"), entry.getInt("Count"));
        }
    }
}
