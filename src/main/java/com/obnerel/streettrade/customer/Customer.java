/*
 * Keeps a village customer's state in the citizen's saved tag and runs every sale to it. data
 * rolls tastes, prices, appetite and an optional minimum grade on first read, and adds newly
 * introduced products later; every other method reads and writes through it. A sale goes from
 * interact (player in person) or buyFromDealer (a dealer's stash) through the same checks and
 * price chain: taste, readiness, grade, mix verdict, appetite, then Grade, claim bonus, Brand and
 * verdict percent. finishSale then sets the next demand time, rerolls appetite and adds village
 * heat, and the purchase counts it reads shorten later waits and gate recruit.
 */
package com.obnerel.streettrade.customer;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.cover.CoverShopBlock;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.mix.MixTrade;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Behaviour of a Street Trade customer: its rolled tastes and prices, sales
 * to players and dealers, and hiring it as a dealer with a burner phone.
 */
public final class Customer {
    /**
     * Only static members; no instances are made.
     */
    private Customer() {}

    /**
     * One in-game day in ticks; finishSale multiplies it by the wait factor.
     */
    private static final long DAY = 24000L;

    /**
     * Keys into the citizen's tag; PRICES holds a compound of product key to price per unit.
     */
    private static final String PRICES = "Prices";
    /**
     * Game time from which the customer is ready to buy again.
     */
    private static final String NEXT_DEMAND = "NextDemandAt";
    /**
     * Grams wanted per sale, rerolled to 1 to 3 after each sale.
     */
    private static final String APPETITE = "Appetite";
    /**
     * Direct sales per player, keyed by the player's UUID string; one per sale, not per gram.
     */
    private static final String PURCHASES = "Purchases";
    /** Purchases made through a dealer, per boss UUID (uuid → count). */
    private static final String DEALER_PURCHASES = "DealerPurchases";
    /**
     * Absent means no minimum; setMinGrade removes it rather than storing 0.
     */
    private static final String MIN_GRADE = "MinGrade";
    /** How many of {@link Product} entries the current tastes were rolled
     *  against — lets a new product join the tastes of existing customers. */
    private static final String ROLLED = "Rolled";

    /** The customer's saved data, rolling its tastes on first use. */
    static CompoundTag data(CitizenEntity citizen) {
        CompoundTag data = StreetPeople.data(citizen);
        // A missing PRICES compound marks a customer that has never been rolled, so this block
        // runs once per customer.
        if (!data.contains(PRICES)) {
            RandomSource r = citizen.getRandom();
            CompoundTag prices = new CompoundTag();

            for (Product product : Product.values()) {
                // Each product is taken independently with a share-percent chance: a share of 40
                // passes for 40 of the 100 values.
                if (r.nextInt(100) < product.share()) {
                    prices.putInt(product.key(), product.rollPrice(r));
                }
            }
            // No product passed, so WEED is forced in; every customer buys at least one thing.
            if (prices.isEmpty()) {
                prices.putInt(Product.WEED.key(), Product.WEED.rollPrice(r));
            }
            data.put(PRICES, prices);
            data.putInt(APPETITE, 1 + r.nextInt(3));
            // Some customers only buy from a minimum grade upwards.
            if (r.nextInt(100) < Config.CLAIM_CHANCE.get()) {
                int roll = r.nextInt(10);
                // A roll of 0 to 5 gives grade 1 (60 %), 6 to 8 gives 2 (30 %), 9 gives 3 (10 %).
                data.putInt(MIN_GRADE, roll < 6 ? 1 : roll < 9 ? 2 : 3);
            }
            // Demand starts now, so a new customer is ready at once.
            data.putLong(NEXT_DEMAND, citizen.level().getGameTime());
            // Recording the product count here makes the block below skip right after a fresh
            // roll.
            data.putInt(ROLLED, Product.values().length);
        }
        // A new product since this customer was rolled — the customer may now
        // take to it. Existing tastes are untouched.
        if (data.getInt(ROLLED) < Product.values().length) {
            // Without ROLLED, products before CRACK are taken as already rolled and only CRACK
            // onwards gets a chance.
            int from = data.contains(ROLLED)
                    ? data.getInt(ROLLED) : Product.CRACK.ordinal();
            RandomSource r = citizen.getRandom();
            CompoundTag prices = data.getCompound(PRICES);
            for (Product product : Product.values()) {
                // Only products from the recorded count on, not yet liked, each at its own share
                // chance; existing prices never change.
                if (product.ordinal() >= from && !prices.contains(product.key())
                        && r.nextInt(100) < product.share()) {
                    prices.putInt(product.key(), product.rollPrice(r));
                }
            }
            data.put(PRICES, prices);
            data.putInt(ROLLED, Product.values().length);
        }
        return data;
    }

    /* ------------------------------------------------------------------ */
    /*  Public reads                                                        */
    /* ------------------------------------------------------------------ */

    /** What this customer pays per unit of each product it buys. */
    public static Map<Product, Integer> prices(CitizenEntity citizen) {
        // Keys Product.byKey does not know are skipped; the EnumMap keeps product order, which
        // tasteList relies on.
        CompoundTag tag = data(citizen).getCompound(PRICES);
        Map<Product, Integer> prices = new EnumMap<>(Product.class);
        for (String key : tag.getAllKeys()) {
            Product product = Product.byKey(key);
            if (product != null) {
                prices.put(product, tag.getInt(key));
            }
        }
        return prices;
    }

    public static boolean likes(CitizenEntity citizen, Product product) {
        return data(citizen).getCompound(PRICES).contains(product.key());
    }

    /** The price this customer pays for the product, or {@code null} for one it does not take. */
    @Nullable
    public static Integer priceOf(CitizenEntity citizen, Product product) {
        CompoundTag prices = data(citizen).getCompound(PRICES);
        // Null, not 0, tells a product the customer does not take from a price.
        return prices.contains(product.key()) ? prices.getInt(product.key()) : null;
    }

    /** The minimum {@link Grade} this customer buys; 0 = takes anything. */
    public static int minGrade(CitizenEntity citizen) {
        // A missing MIN_GRADE reads as 0, i.e. any grade.
        return Grade.clamp(data(citizen).getInt(MIN_GRADE));
    }

    public static void setMinGrade(CitizenEntity citizen, int grade) {
        CompoundTag data = data(citizen);

        // A grade that clamps to 0 clears the key so minGrade reads 0 again.
        if (Grade.clamp(grade) == 0) {
            data.remove(MIN_GRADE);
        } else {
            data.putInt(MIN_GRADE, Grade.clamp(grade));
        }
    }

    /** Whether this customer buys the given grade. */
    public static boolean accepts(CitizenEntity citizen, int grade) {
        return grade >= minGrade(citizen);
    }

    /**
     * The price per gram for a product of this grade: the base price,
     * grade-adjusted, plus the claim bonus when the customer has a minimum
     * grade and this grade meets it.
     */
    public static long perGram(CitizenEntity citizen, long price, int grade) {
        // Grade-adjusted price in cents before any bonus.
        long cents = Grade.price(price, grade);

        // The bonus only goes to customers with a minimum, e.g. 500 cents with a bonus of 20 gives
        // 500 × 120 / 100 = 600; the division truncates.
        if (minGrade(citizen) > 0 && grade >= minGrade(citizen)) {
            cents = cents * (100L + Config.CLAIM_BONUS.get()) / 100L;
        }
        return cents;
    }


    /** Whether this customer is ready to buy again. */
    public static boolean wants(CitizenEntity citizen) {
        // True once game time reaches NEXT_DEMAND; finishSale pushes it forward.
        return citizen.level().getGameTime() >= data(citizen).getLong(NEXT_DEMAND);
    }

    /** Number of purchases this customer has made from the player. */
    public static int purchasesBy(CitizenEntity citizen, Player player) {
        return data(citizen).getCompound(PURCHASES).getInt(player.getStringUUID());
    }

    public static BlockPos home(CitizenEntity citizen) {
        // The anchor is the village bell CustomerSpawner sets; without one the current position
        // stands in. Heat and the village key for Brand are both taken from this.
        BlockPos anchor = citizen.anchor();
        return anchor != null ? anchor : citizen.blockPosition();
    }

    private static String name(CitizenEntity citizen) {
        return citizen.getName().getString();
    }

    /* ------------------------------------------------------------------ */
    /*  Tick                                                                */
    /* ------------------------------------------------------------------ */

    public static void tick(ServerLevel server, CitizenEntity citizen) {
        // Not-ready customers show nothing; ready ones get a particle about every other tick call.
        if (!wants(citizen)) {
            return;
        }
        if (citizen.getRandom().nextBoolean()) {
            server.sendParticles(ParticleTypes.HAPPY_VILLAGER, citizen.getX(), citizen.getY() + 2.1, citizen.getZ(), 1, 0.25, 0.05, 0.25, 0.0);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Interact                                                            */
    /* ------------------------------------------------------------------ */

    /**
     * Right-click a customer: sell the product in the player's hand, or hire
     * the customer as a dealer with a burner phone.
     */
    public static boolean interact(CitizenEntity citizen, Player player) {
        // Off the server nothing happens, but true still reports the click as handled.
        if (!(citizen.level() instanceof ServerLevel server)) {
            return true;
        }
        ItemStack stack = player.getMainHandItem();
        // A pack sells in whole packs of unit grams; a loose item sells one gram per item.
        Product.Pack pack = Product.pack(stack);
        Product product = pack != null ? pack.product() : Product.sold(stack);
        int unit = pack != null ? pack.size().grams() : 1;
        boolean phone = stack.is(ModItems.BURNER_PHONE.get());
        // Contraband the customer cannot buy as a product gets its own reply below.
        boolean loose = product == null && stack.is(ModTags.CONTRABAND);
        boolean ready = wants(citizen);

        // The phone is checked first, so hiring works whether or not the customer is ready.
        if (phone) {
            recruit(server, citizen, player, stack);
            return true;
        }
        if (product != null) {
            Integer price = priceOf(citizen, product);
            // Checks run in order: taste, readiness, grade, mix verdict, appetite; the first
            // failure replies and ends the click.
            if (price == null) {
                player.displayClientMessage(Component.translatable("message.streettrade.customer.not_my_thing", name(citizen), product.displayName()), true);
                return true;
            }
            if (!ready) {
                say(citizen, player, "message.streettrade.customer.not_now");
                return true;
            }
            if (!accepts(citizen, Grade.of(stack))) {
                player.displayClientMessage(
                        Component.translatable("message.streettrade.customer.wants_grade",
                                name(citizen), Grade.name(minGrade(citizen))), true);
                return true;
            }
            MixTrade.Verdict verdict = MixTrade.judge(server, data(citizen),
                    citizen.getRandom(), stack);
            if (verdict.refuse()) {
                // A refused mix still adds heat, twice the per-sale rate for one unit, though
                // nothing is sold.
                VillageHeat.get(server).add(server, home(citizen),
                        Config.HEAT_PER_SALE.get() * product.heat() * unit * 2.0);
                player.displayClientMessage(
                        Component.translatable("message.streettrade.customer.too_strong",
                                name(citizen), verdict.strength(), wishOf(citizen)), false);
                return true;
            }
            // sold counts items, not grams: appetite 3 with 2-gram packs gives 3 / 2 = 1 pack;
            // with 5-gram packs 0, which gives the too_much reply.
            int sold = Math.min(stack.getCount(), appetite(citizen) / unit);
            if (sold <= 0) {
                player.displayClientMessage(Component.translatable("message.streettrade.customer.too_much", name(citizen), appetite(citizen)), true);
                return true;
            }
            int grade = Grade.of(stack);
            BrandMark mark = Brand.mark(stack);
            boolean cut = Brand.isCut(stack);
            long village = home(citizen).asLong();
            // Grade and claim bonus first, then Brand's adjustment, then the verdict percent: 600
            // cents at 110 % becomes 660.
            long perGram = Brand.price(server, village, mark, cut,
                    perGram(citizen, price, grade)) * verdict.percent() / 100L;
            // Packs are priced by their size from the per-gram price; loose items are sold ×
            // perGram.
            long total = pack != null ? sold * pack.size().price(perGram) : sold * perGram;
            // Variety and hooks are read before consume, which may empty the stack.
            String variety = Mixing.of(stack) != null
                    ? Mixing.of(stack).name() : "";
            int hooks = Mixing.addiction(server.registryAccess(), stack);
            stack.consume(sold, player);
            // The back-room share of the total goes through the cover shop; only the rest is paid
            // out as dirty cash.
            long backRoom = CoverShopBlock.backRoom(server, player,
                    home(citizen), total);
            for (ItemStack notes : MoneyAPI.dirtyCash(total - backRoom)) {
                // Notes that do not fit the inventory are dropped at the player.
                if (!player.addItem(notes)) {
                    player.drop(notes, false);
                }
            }
            // One direct purchase per sale under the player's UUID; recruit and regularShorten
            // read this count.
            CompoundTag purchases = data(citizen).getCompound(PURCHASES);
            purchases.putInt(player.getStringUUID(), purchases.getInt(player.getStringUUID()) + 1);
            data(citizen).put(PURCHASES, purchases);
            CitizenAPI.memory(citizen, player).add("streettrade_bought", sold * unit);
            // A too-strong mix doubles the heat of the sale; the player is credited for the
            // regular-customer shortening.
            finishSale(server, citizen, product, sold * unit,
                    player.getStringUUID(), verdict.tooStrong() ? 2 : 1, hooks);
            // Reputation change is the settle result plus any strength penalty; it is only shown
            // for a marked stack.
            int repChange = Brand.settle(server, village, mark, cut, grade);
            if (verdict.tooStrong()) {
                repChange += Brand.penalize(server, village, mark,
                        Config.MIX_STRONG_REP_PENALTY.get());
            }
            if (mark != null) {
                player.displayClientMessage(
                        Component.translatable("message.streettrade.customer.brand_rep",
                                Brand.label(mark),
                                Brand.reputation(server, mark.owner(), village),
                                repChange), false);
            }
            // The reply picks the first that fits: mixed, pack, graded, branded or cut, then
            // plain.
            if (verdict.mixed()) {
                player.displayClientMessage(Component.translatable(
                        verdict.tooStrong()
                                ? "message.streettrade.customer.bought_strong"
                                : "message.streettrade.customer.bought_mix",
                        name(citizen), sold * unit, variety,
                        MoneyAPI.format(total), verdict.strength(),
                        wishOf(citizen),
                        verdict.percent() - 100), false);
            } else if (pack != null) {
                player.displayClientMessage(Component.translatable("message.streettrade.customer.bought_pack", name(citizen), sold, unit, product.displayName(), MoneyAPI.format(total)), true);
            } else if (grade != 0 || minGrade(citizen) != 0
                    || mark != null || cut) {
                // The last argument is the markup over the base price in percent: base 500,
                // perGram 600 gives 600 × 100 / 500 − 100 = 20.
                player.displayClientMessage(Component.translatable("message.streettrade.customer.bought_graded", name(citizen), sold, product.displayName(), MoneyAPI.format(total), Grade.name(grade), (int) (perGram * 100L / price) - 100), true);
            } else {
                player.displayClientMessage(Component.translatable("message.streettrade.customer.bought", name(citizen), sold, product.displayName(), MoneyAPI.format(total)), true);
            }
            return true;
        }
        if (loose) {
            say(citizen, player, "message.streettrade.customer.loose");
            return true;
        }
        // An empty hand lists tastes only when ready; otherwise false leaves the click unhandled.
        if (stack.isEmpty()) {
            if (ready) {
                // Empty hand: tell the player what this customer buys.
                player.displayClientMessage(Component.translatable("message.streettrade.customer.asks", name(citizen), tasteList(citizen)), true);
                return true;
            }
            return false;
        }
        return false;
    }

    /** Schedules the next demand, rerolls the appetite and adds heat after a
     *  sale. {@code seller} is the UUID credited for the regular-customer
     *  shortening, or null. */
    private static void finishSale(ServerLevel server, CitizenEntity citizen,
                                   Product product, int sold,
                                   @Nullable String seller, int heatFactor,
                                   int hooks) {
        RandomSource r = citizen.getRandom();
        CompoundTag data = data(citizen);
        // hook adds the sale's hooks and returns the addiction level that sets the wait.
        int addiction = MixTrade.hook(server, data, hooks);
        // The base wait is 0.6 to 1.4 days, cut by the regular percent: 1.0 × (100 − 20) / 100 =
        // 0.8 before MixTrade.wait applies addiction.
        double wait = MixTrade.wait(
                (0.6 + r.nextDouble() * 0.8)
                        * (100 - regularShorten(citizen, seller)) / 100.0,
                addiction);
        // E.g. a wait of 0.8 puts the next demand 19200 ticks ahead; the cast truncates.
        data.putLong(NEXT_DEMAND, server.getGameTime()
                + (long) (DAY * wait));
        data.putInt(APPETITE, 1 + r.nextInt(3));
        // Heat grows with grams sold and doubles for too-strong mixes.
        VillageHeat.get(server).add(server, home(citizen),
                Config.HEAT_PER_SALE.get() * product.heat()
                        * sold * heatFactor);
        citizen.playSound(SoundEvents.BUNDLE_INSERT, 1.0F, 1.0F);
    }

    /** How much {@code seller}'s purchases shorten this customer's wait, in
     *  percent: every {@code REGULAR_STEP_PURCHASES} purchases (direct or
     *  through a dealer) adds {@code REGULAR_STEP_SHORTEN}, up to
     *  {@code REGULAR_MAX_SHORTEN}. */
    public static int regularShorten(CitizenEntity citizen,
                                     @Nullable String seller) {
        int step = Config.REGULAR_STEP_PURCHASES.get();
        // No seller, or a step of zero or less, gives no shortening and avoids dividing by zero.
        if (seller == null || step <= 0) {
            return 0;
        }
        // Direct and dealer purchases under the same UUID string add up: 7 purchases with a step
        // of 3 give 2 steps, each worth REGULAR_STEP_SHORTEN, capped at REGULAR_MAX_SHORTEN.
        int steps = (data(citizen).getCompound(PURCHASES).getInt(seller)
                + data(citizen).getCompound(DEALER_PURCHASES).getInt(seller))
                / step;
        return Math.min(Config.REGULAR_MAX_SHORTEN.get(),
                steps * Config.REGULAR_STEP_SHORTEN.get());
    }

    /** The customer's tastes as a natural list: “a, b and c”. */
    private static Component tasteList(CitizenEntity citizen) {
        MutableComponent out = Component.empty();
        Map<Product, Integer> prices = prices(citizen);
        int i = 0;
        int last = prices.size() - 1;
        for (Product product : prices.keySet()) {
            // A separator goes before every entry but the first; the last gets "and": three tastes
            // read a, b and c, one reads just a.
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
     * How many grams this customer buys at once, adjusted for its addiction.
     */
    private static int appetite(CitizenEntity citizen) {
        // At least one gram even if APPETITE reads 0.
        int grams = Math.max(1, data(citizen).getInt(APPETITE));
        // On the server addiction can change the grams; elsewhere the stored value stands.
        return citizen.level() instanceof ServerLevel server
                ? MixTrade.appetite(grams, MixTrade.addiction(server,
                        data(citizen))) : grams;
    }

    /** How addicted this customer is; 0 off the server. */
    public static int addiction(CitizenEntity citizen) {
        return citizen.level() instanceof ServerLevel server
                ? MixTrade.addiction(server, data(citizen)) : 0;
    }

    /** This customer's wished mix strength and favourites, in words. */
    public static Component wishOf(CitizenEntity citizen) {
        CompoundTag data = data(citizen);
        // rollWish is called before each read so the SweetMin and SweetMax keys read below are
        // filled from the same tag.
        MixTrade.rollWish(data, citizen.getRandom(),
                citizen.level().registryAccess());
        return MixTrade.wish(data.getInt("SweetMin"),
                data.getInt("SweetMax"), MixTrade.favourites(data));
    }

    /* ------------------------------------------------------------------ */
    /*  Dealer links                                                        */
    /* ------------------------------------------------------------------ */

    /** Sells from the dealer's stash. Returns the amount paid. */
    public static long buyFromDealer(ServerLevel server, CitizenEntity citizen, List<ItemStack> stash) {
        // No boss, so no seller is credited: no shortening and no dealer-purchase count.
        return buyFromDealer(server, citizen, stash, null);
    }

    /**
     * Sells from the dealer's stash. Returns the amount paid.
     * {@code boss} is the dealer's employer, credited with the purchase.
     */
    public static long buyFromDealer(ServerLevel server, CitizenEntity citizen, List<ItemStack> stash, @Nullable UUID boss) {
        if (!wants(citizen)) {
            return 0L;
        }
        // Appetite is read once for the whole stash.
        int appetite = appetite(citizen);
        // The first stack that sells returns, so at most one sale per call; stacks are tried in
        // stash order.
        for (ItemStack stack : stash) {
            Product.Pack pack = Product.pack(stack);
            Product product = pack != null ? pack.product() : Product.sold(stack);
            Integer price = product == null ? null : priceOf(citizen, product);
            if (price == null || !accepts(citizen, Grade.of(stack))) {
                continue;
            }
            MixTrade.Verdict verdict = MixTrade.judge(server, data(citizen),
                    citizen.getRandom(), stack);
            if (verdict.refuse()) {
                // Unlike a refusal in person, this adds no heat.
                continue;     // the customer walks from this bag
            }
            int unit = pack != null ? pack.size().grams() : 1;
            int sold = Math.min(stack.getCount(), appetite / unit);
            if (sold <= 0) {
                continue;
            }
            BrandMark mark = Brand.mark(stack);
            boolean cut = Brand.isCut(stack);
            long village = home(citizen).asLong();
            long perGram = Brand.price(server, village, mark, cut,
                    perGram(citizen, price, Grade.of(stack)))
                    * verdict.percent() / 100L;
            long paid = pack != null ? sold * pack.size().price(perGram) : sold * perGram;
            int grade = Grade.of(stack);
            int hooks = Mixing.addiction(server.registryAccess(), stack);
            // The stash stack itself is shrunk; the dealer sees the reduced count.
            stack.shrink(sold);
            // Reputation changes from a dealer sale are applied but not reported.
            Brand.settle(server, village, mark, cut, grade);
            if (verdict.tooStrong()) {
                Brand.penalize(server, village, mark,
                        Config.MIX_STRONG_REP_PENALTY.get());
            }
            // The boss is credited before its dealer count is raised, so this sale shortens waits
            // only from the next sale on.
            finishSale(server, citizen, product, sold * unit,
                    boss == null ? null : boss.toString(),
                    verdict.tooStrong() ? 2 : 1, hooks);
            if (boss != null) {
                CompoundTag viaDealer = data(citizen)
                        .getCompound(DEALER_PURCHASES);
                viaDealer.putInt(boss.toString(),
                        viaDealer.getInt(boss.toString()) + 1);
                data(citizen).put(DEALER_PURCHASES, viaDealer);
            }
            return paid;
        }
        return 0L;
    }

    /** Whether a dealer carrying these wares can move anything right now. */
    public static boolean wantsAnyOf(CitizenEntity citizen, List<ItemStack> stash) {
        return fitFor(citizen, stash) >= 0;
    }

    /**
     * The working of {@link #wantsAnyOf}: this customer's minimum
     * {@link Grade} when it would buy something from the stash right now,
     * or {@code -1} when nothing the stash holds moves.
     */
    public static int fitFor(CitizenEntity citizen, List<ItemStack> stash) {
        if (!wants(citizen)) {
            return -1;
        }
        for (ItemStack stack : stash) {
            Product.Pack pack = Product.pack(stack);
            Product product = pack != null ? pack.product() : Product.sold(stack);
            int unit = pack != null ? pack.size().grams() : 1;
            // Same filters as buyFromDealer: appetite < unit is exactly when appetite / unit gives
            // no whole pack.
            if (product == null || !likes(citizen, product)
                    || appetite(citizen) < unit
                    || !accepts(citizen, Grade.of(stack))) {
                continue;
            }
            // On the server, skip mixes the customer would refuse.
            if (citizen.level() instanceof ServerLevel server
                    && MixTrade.judge(server, data(citizen),
                            citizen.getRandom(), stack).refuse()) {
                continue;
            }
            // A match returns the minimum grade, 0 for any grade, which still counts as wanting
            // since it is at least 0.
            return minGrade(citizen);
        }
        return -1;
    }

    private static void recruit(ServerLevel server, CitizenEntity citizen, Player player, ItemStack phone) {
        // Only direct purchases from this player count toward trust; dealer sales do not.
        int known = purchasesBy(citizen, player);
        int needed = Config.DEALER_MIN_PURCHASES.get();
        if (known < needed) {
            player.displayClientMessage(Component.translatable("message.streettrade.dealer.not_trusted", name(citizen), needed - known), true);
            return;
        }
        // Dollars in config, cents in money: 50 becomes 5000; a fee of 0 hires for free.
        long fee = Config.DEALER_HIRE_DOLLARS.get() * 100L;
        if (fee > 0 && !MoneyAPI.payCash(player, fee)) {
            player.displayClientMessage(Component.translatable("message.streettrade.dealer.no_cash", name(citizen), MoneyAPI.format(fee)), true);
            return;
        }
        String first = StreetPeople.firstName(citizen);
        // The phone is used up only after the trust and fee checks pass and the dealer is hired.
        Dealer.hire(citizen, player, first, Config.DEALER_CUT_PERCENT.get());
        phone.consume(1, player);
        citizen.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0F, 1.2F);
        player.displayClientMessage(Component.translatable("message.streettrade.dealer.hired", first, Config.DEALER_CUT_PERCENT.get()), false);
    }

    private static void say(CitizenEntity citizen, Player player, String key) {
        player.displayClientMessage(Component.translatable(key, name(citizen)), true);
    }
}
