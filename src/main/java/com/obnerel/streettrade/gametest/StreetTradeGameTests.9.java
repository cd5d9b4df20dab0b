/*
 * Exercises the scale block entity, pack pricing, customer grade claims, dealer stashes and
 * regular-customer discounts in game tests on the platform template. Each test places blocks or
 * spawns people through the person and player helpers, writes customer state straight into the
 * StreetPeople data tags (Prices, Appetite, NextDemandAt, MinGrade, Purchases), and then asserts
 * on the results. Step order inside a test matters because state carries forward: the grams,
 * material and grade on the scale's pan stay in place, and each customer buy sets a demand
 * cooldown. That cooldown has to be cleared through NextDemandAt, usually by calling ready, before
 * the next buy can succeed.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.customer.Customer;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModTags;
import com.obnerel.streettrade.trade.Product;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for scales and packs, customers with claims, dealers and regular customers.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // -- packs --

    /** Pack up, open, re-pack: no gram and no grade is lost on the way. */
    @GameTest(template = "gametest_platform")
    public static void packsPackAndOpenWithoutLoss(GameTestHelper helper) {
        // The scale sits at a fixed relative spot. The pattern match binds scale for the rest of
        // the test, and the test fails at once if placing the block produced no ScaleBlockEntity.
        BlockPos spot = new BlockPos(2, 1, 2);
        helper.setBlock(spot, ModBlocks.SCALE.get());
        if (!(helper.getBlockEntity(spot) instanceof ScaleBlockEntity scale)) {
            throw new GameTestAssertException("no scale");
        }

        helper.assertTrue(scale.size() == PackSize.GRAM, "a new scale packs bags");
        // add returns the grams it accepted. The pan is empty, so all 28 g of grade-2 weed land on
        // it.
        helper.assertTrue(scale.add(Product.WEED, 2, 28) == 28, "28 g on the pan");

        // Pack up ounces: 28 g, one item, pan empty. Grade survives.
        scale.cycleSize(); // eighth
        // cycleSize steps GRAM, EIGHTH, OUNCE, BRICK and then wraps back to GRAM; the later brick,
        // gram, eighth steps rely on that wrap.
        scale.cycleSize(); // ounce
        helper.assertTrue(scale.size() == PackSize.OUNCE, "gram, eighth, ounce");
        // The argument caps how many packs are made. 28 g make exactly one 28 g ounce, so the cap
        // of 5 never binds and the pan drops to zero.
        ItemStack ounce = scale.packUp(5);
        helper.assertTrue(ounce.getCount() == 1 && ounce.is(ModItems.pack("weed", PackSize.OUNCE))
                && Grade.of(ounce) == 2 && scale.buds() == 0, "one premium ounce, pan empty: " + ounce);
        helper.assertTrue(Product.pack(ounce).product() == Product.WEED
                && Product.gramsPerItem(ounce) == 28, "it knows its grams");

        // Open it again: 28 g back - no gram lost on the way to a pack.
        helper.assertTrue(scale.unpack(ounce, 1) == 1 && scale.buds() == 28
                && scale.grade() == 2 && scale.material() == Product.WEED, "opened: all 28 g back, same grade");

        // Bricks too: 64 g of cocaine make one brick, 8 g stay on the pan.
        scale.take(64);
        // The take(64) just before this asks for more than the pan holds, which leaves it empty,
        // so the material can switch to cocaine at grade 0.
        scale.add(Product.COCAINE, 0, 64);
        scale.cycleSize(); // brick
        helper.assertTrue(scale.size() == PackSize.BRICK, "brick");
        // 64 g at 56 g per brick give one brick and leave 64 - 56 = 8 g. A second packUp with only
        // 8 g returns an empty stack rather than a partial brick.
        ItemStack brick = scale.packUp(9);
        helper.assertTrue(brick.getCount() == 1 && scale.buds() == 8
                && brick.is(ModItems.pack("cocaine", PackSize.BRICK)), "one brick of cocaine, 8 g left");
        helper.assertTrue(scale.packUp(1).isEmpty(), "8 g make no brick");

        // Eighths: 10 g of mushrooms make three eighths, one gram stays on the pan.
        scale.take(8);
        // take(8) removed the leftover 8 g, so the mushrooms start on an empty pan. 10 g at 3 g
        // per eighth give three eighths, leaving 10 - 9 = 1 g.
        scale.add(Product.SHROOMS, 0, 10);
        // The size is still BRICK, so one cycle wraps to GRAM and a second reaches EIGHTH.
        scale.cycleSize(); // gram
        scale.cycleSize(); // eighth
        helper.assertTrue(scale.size() == PackSize.EIGHTH, "wrapped round to the eighth");
        helper.assertTrue(scale.packUp(9).getCount() == 3 && scale.buds() == 1, "three eighths, a gram left");

        // Only the same goods join a pan: cocaine in bricks does not go back
        // onto a pan of mushrooms, and only equal grade is one pile.
        helper.assertTrue(scale.unpack(brick, 1) == -1, "no cocaine onto a pan of mushrooms");
        scale.take(1);
        scale.add(Product.COCAINE, 1, 20);
        // unpack returns -1 when a different product is on the pan, as just shown, and -2 when the
        // product matches but the grade differs: this pile is grade 1, the brick grade 0.
        helper.assertTrue(scale.unpack(brick, 1) == -2, "no standard cocaine onto a good pile");
        scale.take(20);
        scale.add(Product.COCAINE, 0, 20);
        // A return of 0 means the pack's grams would overflow the pan: 20 + 56 = 76 g is over 64,
        // so nothing is opened.
        helper.assertTrue(scale.unpack(brick, 1) == 0, "56 g do not fit on 20 g of 64");
        // This empties the 20 g pile and leaves 6 g of grade-0 weed at EIGHTH size for the
        // sneaking check.
        scale.take(64);
        scale.add(Product.WEED, 0, 6);

        // Sneaking with empty bags packs the pan: 6 g become two eighths, one bag each.
        Player p = player(helper, new ItemStack(ModItems.EMPTY_BAG.get(), 8));
        // Sneaking and using the block with empty bags packs the pan at its current size and uses
        // one empty bag per pack: 6 g / 3 g = 2 eighths, and 8 - 2 = 6 bags remain.
        p.setShiftKeyDown(true);
        helper.useBlock(spot, p);
        helper.assertTrue(count(p, ModItems.pack("weed", PackSize.EIGHTH)) == 2
                && count(p, ModItems.EMPTY_BAG.get()) == 6 && scale.buds() == 0, "two eighths for two bags");

        // Using the scale with eighths in hand opens them again: the grams go back
        // onto the pan, one empty bag comes back per pack.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2));
        // Using the block without sneaking while holding two eighths opens both: 2 × 3 g = 6 g go
        // back onto the pan. The expected 2 empty bags equal one bag per opened pack.
        helper.useBlock(spot, p);
        helper.assertTrue(scale.buds() == 6 && count(p, ModItems.EMPTY_BAG.get()) == 2, "opened again: 6 g, one bag back per pack");

        helper.succeed();
    }

    /** The scale remembers its pack size across saves. */
    @GameTest(template = "gametest_platform")
    public static void scaleSavesItsPackSize(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos spot = new BlockPos(2, 1, 2);
        helper.setBlock(spot, ModBlocks.SCALE.get());
        if (!(helper.getBlockEntity(spot) instanceof ScaleBlockEntity scale)) {
            throw new GameTestAssertException("no scale");
        }

        scale.add(Product.CRYSTAL, 0, 12);
        scale.cycleSize(); // eighth
        scale.cycleSize(); // ounce
        scale.cycleSize(); // brick
        // Three cycles from the GRAM default reach BRICK. The save stores the size as its key
        // string under "PackSize" and the pan grams under "Buds".
        CompoundTag tag = scale.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(tag.getString("PackSize").equals("brick") && tag.getInt("Buds") == 12,
                "the saved keys: " + tag);

        // A fresh entity at BlockPos.ZERO with the same block state is enough to check loading;
        // loadWithComponents must restore the size, the grams and the material from the tag alone.
        ScaleBlockEntity scale2 = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(spot)));
        scale2.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(scale2.size() == PackSize.BRICK && scale2.buds() == 12
                && scale2.material() == Product.CRYSTAL, "reloaded");

        // Old saves (0.3.9): no key -> bags. A damaged key as well.
        tag.remove("PackSize");
        // With the PackSize key removed, loading must fall back to GRAM and still read the 12 g
        // from Buds.
        ScaleBlockEntity old = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(spot)));
        old.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(old.size() == PackSize.GRAM && old.buds() == 12, "no key (a scale from 0.3.9): bags");
        // An unrecognised size string must also load as GRAM rather than fail the load.
        tag.putString("PackSize", "nonsense");
        old.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(old.size() == PackSize.GRAM, "an unknown key falls back to bags");

        helper.succeed();
    }

    // -- people & money: packs are sold by the gram --

    /**
     * Packs are sold by the gram: a customer's appetite decides which pack she
     * takes, her price per gram what it costs.
     */
    @GameTest(template = "gametest_platform")
    public static void packsSellByGrams(GameTestHelper helper) {
        var customer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        var prices = new net.minecraft.nbt.CompoundTag();
        // Prices maps a product key to her price per gram in cents: 1000 is 10 $ a gram.
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(customer).put("Prices", prices);
        StreetPeople.data(customer).putInt("Appetite", 3);
        // NextDemandAt 0 lifts the demand cooldown, so the first buy is not turned down for
        // timing.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);

        // The pack price: cheaper per gram the bigger the pack.
        helper.assertTrue(PackSize.GRAM.price(1000L) == 1000L, "a gram costs her price, to the cent");
        // The worked prices: an eighth is 3 × 1000 = 3000 less 3 % = 2910, an ounce 28000 less 8 %
        // = 25760, a brick 56000 less 15 % = 47600. The percentages come from config defaults, so
        // these checks hold only with an unchanged config.
        helper.assertTrue(PackSize.EIGHTH.price(1000L) == 2910L && PackSize.OUNCE.price(1000L) == 25760L
                && PackSize.BRICK.price(1000L) == 47600L, "3 g, 28 g and 56 g at 3, 8 and 15 percent off (config defaults)");
        helper.assertTrue(PackSize.OUNCE.price(1000L) < 28000L, "an ounce is cheaper than 28 bags");

        // Appetite 3 g: she wants nothing to do with an ounce - and does not take it.
        var ounce = new ArrayList<>(List.of(new ItemStack(ModItems.pack("weed", PackSize.OUNCE))));
        // A 28 g ounce exceeds her 3 g appetite, so wantsAnyOf is false, buyFromDealer returns 0
        // and the stack in the list keeps its count.
        helper.assertTrue(!Customer.wantsAnyOf(customer, ounce), "appetite 3 g: no ounce");
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, ounce) == 0L && ounce.get(0).getCount() == 1,
                "refused, and the ounce stays where it was");

        // An eighth is within 3 g: she takes one top-shelf eighth.
        var eighth = new ArrayList<>(List.of(
                Grade.with(new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2), 3)));
        helper.assertTrue(Customer.wantsAnyOf(customer, eighth), "an eighth is within 3 g");
        // Grade 3 first lifts her per-gram price from 1000 to 1500, and then the eighth discount
        // applies: 3 × 1500 less 3 % = 4365. Only one of the two eighths is taken.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, eighth) == PackSize.EIGHTH.price(1500L)
                && eighth.get(0).getCount() == 1, "one top-shelf eighth: grade surcharge first, then the pack price");

        // Appetite 30 g: the ounce is welcome and costs less than 28 bags.
        StreetPeople.data(customer).putInt("Appetite", 30);
        // The cooldown set by the previous buy is cleared again; appetite 30 now covers the 28 g
        // ounce.
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        helper.assertTrue(Customer.wantsAnyOf(customer, ounce), "appetite 30 g: an ounce is welcome");
        // The ounce sells for 25760 rather than 28 × 1000 = 28000, and the single item is
        // consumed, so the count reaches 0.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, ounce) == 25760L
                && ounce.get(0).getCount() == 0, "the ounce is paid by grams, less per gram");

        // The standard bag is 1 g of appetite and sells at her plain price.
        StreetPeople.data(customer).putInt("Appetite", 1);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        // A plain 1 g bag costs exactly the per-gram price with no pack discount, and appetite 1
        // takes only one of the two bags.
        var bag = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), customer, bag) == 1000L
                && bag.get(0).getCount() == 1, "the 1 g bag sells exactly as before");

        // By hand it is the same: with 2 g of appetite she turns an eighth down.
        StreetPeople.data(customer).putInt("Appetite", 2);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
        var buyer = player(helper, new ItemStack(ModItems.pack("weed", PackSize.EIGHTH), 2));
        // interact returns true even when she refuses. The refusal shows only in the hand, which
        // still holds both eighths, because 3 g exceeds her 2 g appetite.
        helper.assertTrue(Customer.interact(customer, buyer) && buyer.getMainHandItem().getCount() == 2,
                "2 g of appetite: she turns an eighth down");

        helper.succeed();
    }

    // -- every store counts in grams --

    /**
     * Two ounces weigh as much as 56 bags, a dealer's stash counts packs in grams,
     * and loose goods count as one piece each.
     */
    @GameTest(template = "gametest_platform")
    public static void packsCountInGramsEverywhere(GameTestHelper helper) {
        // Every pack of every good is contraband and knows its grams.
        for (String type : List.of("weed", "shroom", "coke", "crystal")) {
            for (PackSize size : List.of(PackSize.EIGHTH, PackSize.OUNCE, PackSize.BRICK)) {
                ItemStack pack = new ItemStack(ModItems.PACKS.get(type + "_" + size.key()).get());
                helper.assertTrue(pack.is(ModTags.CONTRABAND), type + "_" + size.key() + " is contraband");
                // Product.sold returns null for every pack, which sets packs apart from 1 g bags,
                // while Product.pack returns their pack data; gramsPerItem must equal the size's
                // grams.
                helper.assertTrue(Product.sold(pack) == null && Product.pack(pack) != null, "not a 1 g bag, a pack");
                helper.assertTrue(Product.gramsPerItem(pack) == size.grams(), "grams of " + type + "_" + size.key());
            }
        }

        // Two ounces of cocaine have the same fine weight as 56 bags.
        ItemStack ounces2 = new ItemStack(ModItems.pack("cocaine", PackSize.OUNCE), 2);
        ItemStack bags = new ItemStack(ModItems.COKE_BAG.get(), 56);
        // 2 ounces × 28 g = 56 g, the same grams as 56 bags, and both give a fine weight of 224.0,
        // which is 4.0 per gram of cocaine. Weed buds count 1.0 each.
        helper.assertTrue(Product.fineWeight(ounces2) == Product.fineWeight(bags) && Product.fineWeight(bags) == 224.0,
                "two ounces are fined as 56 bags of cocaine");
        // Bags and loose buds count one each.
        helper.assertTrue(Product.gramsPerItem(new ItemStack(ModItems.WEED_BAG.get())) == 1
                && Product.fineWeight(new ItemStack(ModItems.WEED_BUD.get(), 3)) == 3.0,
                "bags and loose goods count one each, as before");

        // The dealer stores in grams: bags plus packs, one number.
        CitizenEntity hooked = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 8));
        Player owner = player(helper, new ItemStack(ModItems.WEED_BAG.get()));
        // The dealer is hired by the same player who later hands over the brick, so the interact
        // call below counts as the owner delivering goods.
        Dealer.hire(hooked, owner, StreetPeople.firstName(hooked), 20);
        Dealer.stock(hooked, new ItemStack(ModItems.WEED_BAG.get(), 4)); // 4 g
        Dealer.stock(hooked, new ItemStack(ModItems.pack("weed", PackSize.OUNCE))); // + 28 g
        // stashUnits adds bags and packs in grams: 4 × 1 + 28 = 32.
        helper.assertTrue(Dealer.stashUnits(hooked) == 32, "4 bags and an ounce are 32 g in his stash: " + Dealer.stashUnits(hooked));
        // A brick handed over by his owner goes into the stash as 56 g.
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.pack("weed", PackSize.BRICK)));
        // Interacting with a brick in the owner's hand moves it into the stash: 32 + 56 = 88, and
        // the hand ends empty.
        Dealer.interact(hooked, owner);
        helper.assertTrue(owner.getMainHandItem().isEmpty() && Dealer.stashUnits(hooked) == 88,
                "he takes a brick from his owner");

        helper.succeed();
    }

    // -- people & money --

    /** Resets her demand cooldown and sets her appetite, so tests can chain buys. */
    private static void ready(CitizenEntity customer, int appetiteGrams) {
        // Appetite is counted in grams, and clearing NextDemandAt stops a chained buy from being
        // refused because of the previous one.
        StreetPeople.data(customer).putInt("Appetite", appetiteGrams);
        StreetPeople.data(customer).putLong("NextDemandAt", 0L);
    }

    /** A customer paying 10 $ a gram of weed, without a claim, with 3 g of appetite. */
    private static CitizenEntity customerWithPrice(GameTestHelper helper, BlockPos where) {
        // WEED is priced at 1000, 10 $ a gram, and MinGrade is removed, so the customer starts
        // without a claim whatever person set up.
        var alice = person(helper, StreetPeople.CUSTOMER, where);
        var prices = new net.minecraft.nbt.CompoundTag();
        prices.putInt(Product.WEED.key(), 1000);
        StreetPeople.data(alice).put("Prices", prices);
        StreetPeople.data(alice).remove("MinGrade");
        ready(alice, 3);
        return alice;
    }

    /**
     * A customer with a claim takes goods of that grade or better
     * and pays a surcharge on them.
     */
    @GameTest(template = "gametest_platform")
    public static void customerWithAClaim(GameTestHelper helper) {
        var mina = customerWithPrice(helper, new BlockPos(5, 1, 5));
        // setMinGrade stores the claim and minGrade reads it back; the value is a grade number on
        // the same scale as Grade.with.
        Customer.setMinGrade(mina, 2);
        helper.assertTrue(Customer.minGrade(mina) == 2, "the claim is stored");

        // Standard goods are no use to her.
        var standard = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(!Customer.wantsAnyOf(mina, standard), "standard goods are no use to her");
        // Refusing returns 0 paid and leaves the stack at its full count of 2.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, standard) == 0L
                && standard.get(0).getCount() == 2, "she turns standard goods down, the stack stays whole");

        // Good is below her claim and gets the same answer.
        var good = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 1)));
        // Grade 1 is below her claim of 2, so the buy is refused the same way.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, good) == 0L,
                "good is still below premium");

        // The same by hand: nothing is taken.
        var hand = player(helper, new ItemStack(ModItems.WEED_BAG.get(), 2));
        // By hand, interact still returns true, but the hand stack stays at 2.
        helper.assertTrue(Customer.interact(mina, hand) && hand.getMainHandItem().getCount() == 2,
                "by hand: nothing is taken either");

        // Premium meets her claim: fitFor says 2, and she pays the surcharge -
        // two premium bags: 13 $ each, plus 20 % = 31.20 $.
        var premium = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 2), 2)));
        // When goods meet the claim, fitFor returns the claim level, here 2.
        helper.assertTrue(Customer.fitFor(mina, premium) == 2, "premium meets her claim");
        // Grade 2 puts her price at 1300 a gram and the 20 % claim surcharge makes it 1560.
        // Appetite 3 takes both bags: 2 × 1560 = 3120.
        long paid = Customer.buyFromDealer(helper.getLevel(), mina, premium);
        helper.assertTrue(paid == 3120L, "two premium bags, 13 $ plus 20 % = 15.60 $ each, was " + paid);

        // She takes top shelf as well: 15 $ plus 20 % = 18 $.
        ready(mina, 3);
        // The earlier buy reset her cooldown, hence ready first. Grade 3 is 1500, and with the
        // surcharge 1500 × 1.2 = 1800.
        var top = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 3)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, top) == 1800L,
                "top 15 $ plus 20 % = 18 $");

        // A claim for good takes good goods: 11.50 $ plus 20 % = 13.80 $ a bag.
        var byGood = customerWithPrice(helper, new BlockPos(7, 1, 5));
        // A second customer at another spot claims grade 1: 1150 × 1.2 = 1380 for one bag.
        Customer.setMinGrade(byGood, 1);
        var forGood = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 1)));
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), byGood, forGood) == 1380L,
                "good 11.50 $ plus 20 % = 13.80 $");
        helper.succeed();
    }

    /** Customers without the key have no claim and keep their plain prices. */
    @GameTest(template = "gametest_platform")
    public static void oldCustomerHasNoClaim(GameTestHelper helper) {
        // This customer never gets setMinGrade, so she has no MinGrade key.
        var mina = customerWithPrice(helper, new BlockPos(5, 1, 5));

        helper.assertTrue(!StreetPeople.data(mina).contains("MinGrade") && Customer.minGrade(mina) == 0,
                "no key, no claim");
        var standard = new ArrayList<ItemStack>(List.of(new ItemStack(ModItems.WEED_BAG.get(), 2)));
        helper.assertTrue(Customer.fitFor(mina, standard) == 0,
                "she takes standard goods");
        // With no claim there is no surcharge: two bags at the plain 1000 each make 2000.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, standard) == 2000L,
                "two bags at her plain price");
        ready(mina, 3);
        var top = new ArrayList<ItemStack>(List.of(
                Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 1), 3)));
        // Top shelf without a claim pays only the grade bonus, 1500, and not the extra 20 %.
        helper.assertTrue(Customer.buyFromDealer(helper.getLevel(), mina, top) == 1500L,
                "top shelf: the old bonus only");

        // A save and reload must not give her a claim.
        var tag = mina.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        // The UUID is removed so that loading the tag into another entity does not give the copy
        // the same identity as the source.
        tag.remove("UUID");
        var copy = person(helper, StreetPeople.CUSTOMER, new BlockPos(8, 1, 5));
        // After load the copy carries the saved person data; a missing MinGrade key must still
        // read as claim 0.
        copy.load(tag);
        helper.assertTrue(Customer.minGrade(copy) == 0, "a reload gives her no claim");
        // And a claim that is set survives the same trip.
        Customer.setMinGrade(mina, 3);
        // The claim of 3 is set before saving, so this round trip checks that a stored claim is
        // written and read back.
        var tag2 = mina.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        tag2.remove("UUID");
        var copy2 = person(helper, StreetPeople.CUSTOMER, new BlockPos(9, 1, 5));
        copy2.load(tag2);
        helper.assertTrue(Customer.minGrade(copy2) == 3, "a claim survives a reload");
        helper.succeed();
    }

    /** fitFor ranks customers by the grade of the goods: -1 for no fit, higher for a higher claim. */
    @GameTest(template = "gametest_platform")
    public static void dealerPicksByGrade(GameTestHelper helper) {
        var plain = customerWithPrice(helper, new BlockPos(3, 1, 3));
        // Both customers come from the same helper with equal prices, so the only difference
        // between them is picky's claim.
        var picky = customerWithPrice(helper, new BlockPos(6, 1, 3));
        Customer.setMinGrade(picky, 2);

        var standard = List.of(new ItemStack(ModItems.WEED_BAG.get(), 5));
        var premium = List.of(Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 5), 2));
        // Standard goods: only the customer without a claim wants them -
        // premium goods: both, and the demanding one ranks higher.
        helper.assertTrue(Customer.fitFor(plain, standard) == 0
                && Customer.fitFor(picky, standard) == -1, "standard goods: only the easy customer");
        // fitFor gives -1 for goods below the claim, 0 for a customer without a claim, and the
        // claim level when goods meet it; comparing these values picks the more demanding customer
        // who fits.
        helper.assertTrue(Customer.fitFor(plain, premium) == 0
                && Customer.fitFor(picky, premium) == 2, "premium goods: both, and the demanding one ranks higher");
        helper.succeed();
    }

    /**
     * Regulars wait less: enough purchases from a seller shorten the wait in
     * steps of 10 %, up to 40 %; strangers and unknown sellers get nothing.
     */
    @GameTest(template = "gametest_platform")
    public static void regularsWaitLess(GameTestHelper helper) {
        var dean = customerWithPrice(helper, new BlockPos(5, 1, 5));
        var bought = new net.minecraft.nbt.CompoundTag();
        bought.putInt("seller-a", 4);   // still a stranger
        bought.putInt("seller-b", 12);  // two steps: 20 %
        bought.putInt("seller-c", 400); // ceiling: 40 %
        // Purchases maps a seller id to how many purchases the customer has made from that seller.
        StreetPeople.data(dean).put("Purchases", bought);

        // With 4 purchases the result is 0, with 12 it is 20, and 400 purchases would go past the
        // cap, so the result is held at 40.
        helper.assertTrue(Customer.regularShorten(dean, "seller-a") == 0, "4 purchases: still a stranger");
        helper.assertTrue(Customer.regularShorten(dean, "seller-b") == 20, "12 purchases: two steps of 10 %");
        helper.assertTrue(Customer.regularShorten(dean, "seller-c") == 40, "the ceiling is 40 %");
        // A seller missing from the map and a null seller both give 0 rather than an error.
        helper.assertTrue(Customer.regularShorten(dean, "nobody") == 0
                && Customer.regularShorten(dean, null) == 0, "a stranger and an unknown seller get nothing");
        helper.succeed();
    }

    /** A wholesaler with his percent set to 70. */
    private static CitizenEntity wholesaler(GameTestHelper helper, BlockPos pos) {
        // The Percent key is set to 70 in the wholesaler's person data.
        CitizenEntity seller = person(helper, StreetPeople.WHOLESALER, pos);
        StreetPeople.data(seller).putInt("Percent", 70);
        return seller;
    }
}
