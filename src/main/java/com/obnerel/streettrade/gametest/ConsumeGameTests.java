/*
 * Drives the consumption system from outside through fake players: each test sets ConsumeState
 * values such as addiction, last use and decay time by hand, calls Consumption.consume, update,
 * calmex, stage or maySleep at explicit game times, and then checks effects, health, inventory
 * grams and state. All spans are multiples of CalendarBridge.dayTicks(), so the tests hold for any
 * day length. The withdrawal tests call setDecayAt(now) before update so that no pending decay
 * changes addiction or stage before the checks. Tests that change server config or player
 * abilities restore them in a finally block, so later tests see the original values.
 */
package com.obnerel.streettrade.gametest;

import com.mojang.authlib.GameProfile;
import com.obnerel.streettrade.ServerConfig;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.consume.ConsumeState;
import com.obnerel.streettrade.consume.Consumption;
import com.obnerel.streettrade.consume.Doses;
import com.obnerel.streettrade.consume.Group;
import com.obnerel.streettrade.consume.JointRecipe;
import com.obnerel.streettrade.consume.ModConsume;
import com.obnerel.streettrade.consume.Ware;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.common.EffectCures;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the high, the tolerance, the withdrawal and Calmex.
 *
 * Time spans are relative to {@code CalendarBridge.dayTicks()}.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class ConsumeGameTests {

    /** The empty test platform. */
    private static final String PLATFORM = "gametest_platform";

    /** A fresh, empty fake player. */
    private static FakePlayer player(GameTestHelper helper, String name) {
        // A random UUID gives every call its own profile, so each test works on its own fake
        // player instead of one left from an earlier test.
        FakePlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), name));
        // Clearing inventory, effects and health gives a known starting point, which the gram
        // counts and hasEffect checks below rely on.
        player.getInventory().clearContent();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        return player;
    }

    /**
     * A FakePlayer that can take damage like a regular player.
     */
    private static final class HurtablePlayer extends FakePlayer {
        /**
         * Each instance gets a random profile, so two hurt tests never share a player.
         */
        HurtablePlayer(GameTestHelper helper, String name) {
            super(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        }

        /**
         * Invulnerable only once removed, or when its abilities are flagged invulnerable and the
         * damage type does not bypass that; otherwise withdrawal damage reaches this player.
         */
        @Override
        public boolean isInvulnerableTo(DamageSource source) {
            return this.isRemoved() ||
                    (this.getAbilities().invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
        }
    }

    /**
     * A player for the hurt tests: withdrawal damage goes through the normal hurt path,
     * so the spawn invulnerability is set to 0 via reflection.
     */
    private static ServerPlayer realPlayer(GameTestHelper helper, String name) {
        // Built directly rather than through the factory, so it starts with empty inventory and
        // effects and needs no clearing.
        ServerPlayer player = new HurtablePlayer(helper, name);
        ObfuscationReflectionHelper.setPrivateValue(ServerPlayer.class, player, 0, "spawnInvulnerableTime");
        // Full health is the baseline that the first damage check compares against.
        player.setHealth(player.getMaxHealth());
        return player;
    }

    /** All grams of weed with exactly the given grade in the inventory. */
    private static int weedGrams(FakePlayer player, int grade) {
        // Sums grams over the main inventory list only, so off-hand stacks are not counted;
        // ungraded stacks count as grade 0. Example: three ounce packs in one slot give 3 × 28 =
        // 84.
        int grams = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (Ware.of(stack) == Ware.WEED && Grade.of(stack) == grade) {
                grams += Product.gramsPerItem(stack) * stack.getCount();
            }
        }
        return grams;
    }

    // --- The item: take a dose and pack smaller ------------------------------

    @GameTest(template = PLATFORM)
    public static void aDoseTakesOneGramAndPacksComeBackSmaller(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_gram");
        // Grade 2 is set so that the leftovers can be told apart from ungraded weed.
        ItemStack ounce = Grade.with(new ItemStack(ModItems.pack("weed", PackSize.OUNCE)), 2);
        player.getInventory().add(ounce);
        // find returns the carried stack itself, and take then consumes from that stack.
        ItemStack carried = Doses.find(player, Ware.WEED);
        helper.assertTrue(carried != null, "the ounce is found");
        // take splits one gram off; the returned dose must carry the pack's ware and grade, and
        // the pack must be replaced by smaller packs holding 28 − 1 = 27 g.
        ItemStack dose = Doses.take(player, carried);
        helper.assertTrue(Grade.of(dose) == 2 && Ware.of(dose) == Ware.WEED,
                "the dose keeps ware and grade");
        // 28 g in -> 1 g smoked -> back in -> 27 g in smaller packs
        helper.assertTrue(weedGrams(player, 2) == 27, "27 g are left, in smaller packs: " + weedGrams(player, 2));
        // The ounce item must be gone entirely, not just reduced, because its leftovers come back
        // as other pack sizes.
        for (ItemStack stack : player.getInventory().items) {
            helper.assertFalse(stack.is(ModItems.pack("weed", PackSize.OUNCE)), "no ounce any more");
        }
        // This bag stack is not in the inventory: take shrinks the passed stack in place, so five
        // bags become four.
        ItemStack bags = Grade.with(new ItemStack(ModItems.WEED_BAG.get(), 5), 1);
        Doses.take(player, bags);
        helper.assertTrue(bags.getCount() == 4, "a bag is one gram");
        helper.succeed();
    }

    // --- The high: tolerance and grade ----------------------------------------

    @GameTest(template = PLATFORM)
    public static void toleranceAndGradeChangeTheHigh(GameTestHelper helper) {
        // highTicks takes ware, grade and tolerance; grade 0 with tolerance 0 gives the base
        // duration, the configured seconds × 20 ticks.
        int clean = Consumption.highTicks(Ware.WEED, 0, 0);
        helper.assertTrue(clean == ServerConfig.CONSUMPTION_WEED_HIGH.get() * 20,
                "standard weed lasts its seconds");
        helper.assertTrue(Consumption.highTicks(Ware.WEED, 3, 0) > clean,
                "a better grade lasts longer");
        helper.assertTrue(Consumption.highTicks(Ware.WEED, 0, 80) < clean,
                "tolerance makes it shorter");
        // Lower bound: with a maximum tolerance of, say, 60, even tolerance 100 must keep at least
        // 40 % of the clean duration; integer division rounds the bound down.
        helper.assertTrue(Consumption.highTicks(Ware.WEED, 0, 100)
                        >= clean * (100 - ServerConfig.CONSUMPTION_TOLERANCE_MAX.get()) / 100,
                "but not shorter than the maximum tolerance allows");

        // Consuming raises the addiction and starts the high
        FakePlayer player = player(helper, "consume_high");
        long now = helper.getLevel().getGameTime();
        // consume returns true when the dose was taken; on a fresh player one cocaine dose must
        // set the cocaine addiction to exactly the configured per-dose amount.
        helper.assertTrue(Consumption.consume(player, Ware.COCAINE,
                new ItemStack(ModItems.COCAINE.get()), now), "consumed");
        ConsumeState state = Consumption.state(player);
        helper.assertTrue(state.addiction(Group.COCAINE)
                == ServerConfig.CONSUMPTION_COCAINE_ADDICTION.get(), "addiction rises");
        // The high is the mod's own HIGH effect plus a vanilla effect for the ware, here strength.
        helper.assertTrue(player.hasEffect(ModConsume.HIGH)
                && player.hasEffect(MobEffects.DAMAGE_BOOST), "the high works");
        // Flag 4: the white nose
        helper.assertTrue((Consumption.flags(state, now) & 4) != 0,
                "a white nose");
        helper.succeed();
    }

    // --- Withdrawal: stages, damage, convergence ------------------------------

    @GameTest(template = PLATFORM)
    public static void withdrawalComesInStagesAndNeverKills(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_withdrawal");
        ConsumeState state = Consumption.state(player);
        // Every span below is a fraction or multiple of one in-game day in ticks.
        long day = CalendarBridge.dayTicks();
        // Moving now twenty days ahead keeps every last-use time set below, at most five days
        // back, after the world's current game time and so positive.
        long now = helper.getLevel().getGameTime() + 20 * day;
        // Addiction 50 gives withdrawal stages; 10, tried further down, gives none.
        state.setAddiction(Group.CANNABIS, 50.0);

        // The stages by time since the last use: none within a day, then rising up to 3.
        state.setLastUse(Group.CANNABIS, now - day / 2);
        // stage takes the state, the current time and the day length; by time since last use the
        // test expects half a day → 0, one day → 1, one and a half days → 2, five days → 3, the
        // cap.
        helper.assertTrue(Consumption.stage(state, now, day) == 0, "no withdrawal within a day");
        state.setLastUse(Group.CANNABIS, now - day);
        helper.assertTrue(Consumption.stage(state, now, day) == 1, "stage 1 after a day");
        state.setLastUse(Group.CANNABIS, now - day - day / 2);
        helper.assertTrue(Consumption.stage(state, now, day) == 2, "stage 2 half a day later");
        state.setLastUse(Group.CANNABIS, now - 5 * day);
        helper.assertTrue(Consumption.stage(state, now, day) == 3, "stage 3 at most");

        // Below the threshold it's over
        state.setAddiction(Group.CANNABIS, 10.0);
        helper.assertTrue(Consumption.stage(state, now, day) == 0, "below the threshold there is none");

        // Full withdrawal on the player: stage 3 = nausea, debuffs, no sleep
        state.setAddiction(Group.CANNABIS, 50.0);
        // No decay before this update
        state.setDecayAt(now);
        // update applies the computed stage: stage 3 must be stored in the state and bring the
        // withdrawal effect plus nausea.
        Consumption.update(player, now);
        helper.assertTrue(state.stage() == 3
                        && player.hasEffect(ModConsume.WITHDRAWAL)
                        && player.hasEffect(MobEffects.CONFUSION),
                "stage 3 has its effects");
        // At the same time, maySleep must refuse sleep during stage 3.
        helper.assertFalse(Consumption.maySleep(player, now), "no sleep in stage 3");

        // Damage - only via withdrawal damage (own damage type), only down to half a heart,
        // on a player who can actually take damage.
        ServerPlayer real = realPlayer(helper, "consume_hurt");
        ConsumeState hurt = Consumption.state(real);
        hurt.setAddiction(Group.CANNABIS, 50.0);
        hurt.setLastUse(Group.CANNABIS, now - 5 * day);
        // As with the fake player, no decay is due before the first update, so the addiction stays
        // at 50 and stage 3 applies.
        hurt.setDecayAt(now);
        // Damage interval in ticks, configured seconds × 20; the loop advances time by exactly
        // this step, so each update falls on a new interval.
        int every = ServerConfig.CONSUMPTION_DAMAGE_SECONDS.get() * 20;
        Consumption.update(real, now);
        // A single update at stage 3 must already cost health.
        helper.assertTrue(real.getHealth() < real.getMaxHealth(), "withdrawal hurts: " + real.getHealth());
        helper.assertTrue(real.getLastDamageSource() != null
                && real.getLastDamageSource().is(Consumption.WITHDRAWAL_DAMAGE),
                "with its own damage type");
        // Thirty more damage intervals; the immunity from the last hit is reset before each
        // (an immune player receives neither the damage nor the source)
        for (int i = 1; i <= 30; i++) {
            // After a hit, an entity stays immune while invulnerableTime counts down; clearing it
            // lets each interval's damage land, so the half-heart floor is really tested.
            real.invulnerableTime = 0;
            Consumption.update(real, now + (long) i * every);
            // Health 1.0 is half a heart; the player must stay alive and never drop below it,
            // whatever each hit does.
            helper.assertTrue(real.isAlive() && real.getHealth() >= 1.0f,
                    "never below half a heart: " + real.getHealth());
        }
        // The test relies on thirty intervals draining full health to the floor, so health must
        // end at exactly 1.0, not somewhere above it.
        helper.assertTrue(real.getHealth() == 1.0f, "down to half a heart: " + real.getHealth());

        // A dose of weed ends the cannabis withdrawal ...
        helper.assertTrue(Consumption.consume(player, Ware.WEED,
                new ItemStack(ModItems.WEED_BAG.get()), now + 1), "smoked");
        // The dose at now + 1 is a fresh cannabis use, so the stage drops straight to 0 and the
        // withdrawal effect goes without waiting for an update.
        helper.assertTrue(state.stage() == 0 && !player.hasEffect(ModConsume.WITHDRAWAL),
                "a dose ends the withdrawal");
        // ... but raises the addiction
        helper.assertTrue(state.addiction(Group.CANNABIS) > 50.0, "but raises the addiction");
        helper.succeed();
    }

    // --- Calmex: masks one stage at a time and boosts convergence --------------

    @GameTest(template = PLATFORM)
    public static void calmexMakesWithdrawalMilderAndAddictionFadeFaster(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_calmex");
        ConsumeState state = Consumption.state(player);
        long day = CalendarBridge.dayTicks();
        long now = helper.getLevel().getGameTime() + 20 * day;
        // Addiction 60 with the last use one and a half days ago gives stage 2 without Calmex.
        state.setAddiction(Group.SYNTHETICS, 60.0);
        state.setLastUse(Group.SYNTHETICS, now - day - day / 2);
        state.setDecayAt(now);
        helper.assertTrue(Consumption.stage(state, now, day) == 2, "stage 2 without");

        // Take Calmex: one withdrawal stage milder, no high, addiction unchanged
        helper.assertTrue(Consumption.calmex(player, now), "Calmex taken");
        // Calmex lowers the computed stage by one instead of ending it: 2 becomes 1 for the same
        // state and time.
        helper.assertTrue(Consumption.stage(state, now, day) == 1, "one stage milder");
        // Exact equality works because no update or decay has run since the value was set.
        helper.assertTrue(state.addiction(Group.SYNTHETICS) == 60.0, "no new addiction");
        helper.assertFalse(player.hasEffect(ModConsume.HIGH), "no high");

        // The addiction fades twice as fast under Calmex
        long tenth = day / 10;
        // A tenth of a day later, normal decay would remove decay/10; under Calmex the test
        // expects twice that. Example: a configured decay of 5 per day takes 60 down to 59.
        Consumption.update(player, now + tenth);
        double withCalmex = 60.0 - state.addiction(Group.SYNTHETICS);
        double expected = ServerConfig.CONSUMPTION_DECAY.get() * 2.0 / 10.0;
        // The small tolerance absorbs floating-point error from decay over a fraction of a day.
        helper.assertTrue(Math.abs(withCalmex - expected) < 0.01,
                "twice as fast: " + withCalmex + " vs " + expected);
        helper.succeed();
    }

    // --- Milk: no curing, in no direction --------------------------------------

    @GameTest(template = PLATFORM)
    public static void milkCuresNothing(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_milk");
        long now = helper.getLevel().getGameTime();
        // Weed's high brings regeneration alongside the mod's high effect.
        Consumption.consume(player, Ware.WEED, new ItemStack(ModItems.WEED_BAG.get()), now);
        helper.assertTrue(player.hasEffect(ModConsume.HIGH)
                && player.hasEffect(MobEffects.REGENERATION), "high");
        // removeEffectsCuredBy with the milk cure is the path a drunk milk bucket takes; neither
        // effect may list milk as a cure.
        player.removeEffectsCuredBy(EffectCures.MILK);
        helper.assertTrue(player.hasEffect(ModConsume.HIGH)
                && player.hasEffect(MobEffects.REGENERATION), "still high after milk");

        // Withdrawal side: nothing either
        ConsumeState state = Consumption.state(player);
        long day = CalendarBridge.dayTicks();
        state.setAddiction(Group.CANNABIS, 50.0);
        state.setLastUse(Group.CANNABIS, now - 2 * day);
        state.setDecayAt(now);
        // Addiction 50 with the last use two days ago gives a withdrawal stage whose effects
        // include hunger.
        Consumption.update(player, now);
        helper.assertTrue(player.hasEffect(ModConsume.WITHDRAWAL), "withdrawal");
        // The same milk cure must leave the withdrawal and its hunger in place.
        player.removeEffectsCuredBy(EffectCures.MILK);
        helper.assertTrue(player.hasEffect(ModConsume.WITHDRAWAL)
                && player.hasEffect(MobEffects.HUNGER), "milk does not end it");
        helper.succeed();
    }

    // --- Switched off: nothing at all ---------------------------------------------

    @GameTest(template = PLATFORM)
    public static void switchedOffNothingHappens(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_off");
        // The original value is saved so that the finally block restores it even when an assertion
        // throws.
        boolean old = ServerConfig.CONSUMPTION_ENABLED.get();
        try {
            ServerConfig.CONSUMPTION_ENABLED.set(false);
            long now = helper.getLevel().getGameTime();
            // While switched off, consume returns false and starts no high, whatever ware and
            // stack are passed.
            helper.assertFalse(Consumption.consume(player, Ware.CRACK,
                    new ItemStack(ModItems.WEED_BAG.get()), now), "nothing to consume");
            helper.assertFalse(player.hasEffect(ModConsume.HIGH), "no high");

            // Even an old, hard addiction has no effect
            ConsumeState state = Consumption.state(player);
            long day = CalendarBridge.dayTicks();
            state.setAddiction(Group.COCAINE, 90.0);
            state.setLastUse(Group.COCAINE, now - 3 * day);
            // Addiction 90 with three days since use would mean a heavy withdrawal if switched on;
            // here update must apply nothing.
            Consumption.update(player, now);
            helper.assertFalse(player.hasEffect(ModConsume.WITHDRAWAL), "old addiction does nothing");
            // sentFlags reports the flags last sent for this player; 0 means no visible mark.
            helper.assertTrue(Consumption.sentFlags(player) == 0, "and shows nothing");
            // maySleep must not block sleep while the system is off.
            helper.assertTrue(Consumption.maySleep(player, now), "sleep as usual");
        } finally {
            ServerConfig.CONSUMPTION_ENABLED.set(old);
        }
        helper.succeed();
    }

    // --- Joint: transformation, grade kept --------------------------------------------

    @GameTest(template = PLATFORM)
    public static void theJointKeepsItsGram(GameTestHelper helper) {
        ItemStack bag = Grade.with(new ItemStack(ModItems.WEED_BAG.get()), 3);
        // roll turns a weed bag into a joint, and grade 3 must carry over.
        ItemStack joint = JointRecipe.roll(bag);
        helper.assertTrue(joint.is(ModItems.JOINT.get()) && Grade.of(joint) == 3, "grade kept");
        // A plain weed joint carries no FILLING component.
        helper.assertTrue(Ware.of(joint) == Ware.WEED
                && !joint.has(ModComponents.FILLING.get()), "weed joint");
        // An ungraded bag must give a joint with no GRADE component at all, not one set to 0.
        ItemStack plain = JointRecipe.roll(new ItemStack(ModItems.WEED_BAG.get()));
        helper.assertTrue(!plain.has(ModComponents.GRADE.get()),
                "standard stays without a grade component");
        ItemStack hash = JointRecipe.roll(Grade.with(new ItemStack(ModItems.HASH.get()), 1));
        helper.assertTrue(Ware.of(hash) == Ware.HASH && Grade.of(hash) == 1, "hash joint");
        // A bare joint stack must be in the streettrade:contraband item tag.
        helper.assertTrue(new ItemStack(ModItems.JOINT.get())
                        .is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("streettrade", "contraband"))),
                "a joint is contraband");
        helper.succeed();
    }

    // --- The heavier comedown stays ---------------------------------------------------

    @GameTest(template = PLATFORM)
    public static void theHeavierComedownStays(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_comedown");
        ConsumeState state = Consumption.state(player);
        long now = helper.getLevel().getGameTime();
        // comedownWeight ranks the wares: crack above crystal above weed.
        helper.assertTrue(Consumption.comedownWeight(Ware.CRYSTAL) > Consumption.comedownWeight(Ware.WEED)
                        && Consumption.comedownWeight(Ware.CRACK) > Consumption.comedownWeight(Ware.CRYSTAL),
                "weights as expected");
        Consumption.consume(player, Ware.CRYSTAL, new ItemStack(ModItems.CRYSTAL.get()), now);
        // Weed one second (20 ticks) after crystal is lighter, so the stored comedown ware stays
        // crystal.
        Consumption.consume(player, Ware.WEED, new ItemStack(ModItems.WEED_BAG.get()), now + 20);
        helper.assertTrue("crystal".equals(state.comedownWare()),
                "a joint does not replace crystal: " + state.comedownWare());
        // Crack, two seconds in, outweighs crystal and takes over.
        Consumption.consume(player, Ware.CRACK, new ItemStack(ModItems.CRACK.get()), now + 40);
        helper.assertTrue("crack".equals(state.comedownWare()),
                "crack is heavier: " + state.comedownWare());
        // The sleep ban of the earlier comedown stays even when other ware comes along
        long crystalEnd = now + Consumption.highTicks(Ware.CRYSTAL, 0, 0)
                + Ware.CRYSTAL.comedownSeconds() * 20L;
        // Crystal's ban lasts its clean high (grade 0, tolerance 0) plus its comedown seconds ×
        // 20; noSleepUntil must still reach that end after crack took over, so the takeover does
        // not shorten it.
        helper.assertTrue(state.noSleepUntil() >= crystalEnd,
                "the crystal sleep ban stays: " + state.noSleepUntil());
        // One second before that end, sleep is still refused.
        helper.assertFalse(Consumption.maySleep(player, crystalEnd - 20), "no sleep before its end");
        helper.succeed();
    }

    // --- A better grade hits harder -----------------------------------------------------

    @GameTest(template = PLATFORM)
    public static void aBetterGradeIsStronger(GameTestHelper helper) {
        // The grade from which a dose counts as stronger comes from config; one player is dosed
        // just below it, another exactly at it.
        int from = ServerConfig.CONSUMPTION_STRONGER_FROM_GRADE.get();
        FakePlayer weak = player(helper, "consume_weak");
        Consumption.consume(weak, Ware.WEED, Grade.with(new ItemStack(ModItems.WEED_BAG.get()), from - 1),
                helper.getLevel().getGameTime());
        // Amplifier 0 is effect level 1 and amplifier 1 is level 2; a fresh player per dose keeps
        // the two results apart.
        helper.assertTrue(weak.getEffect(MobEffects.REGENERATION).getAmplifier() == 0,
                "below the grade: level 1");
        FakePlayer strong = player(helper, "consume_strong");
        Consumption.consume(strong, Ware.WEED, Grade.with(new ItemStack(ModItems.WEED_BAG.get()), from),
                helper.getLevel().getGameTime());
        helper.assertTrue(strong.getEffect(MobEffects.REGENERATION).getAmplifier() == 1,
                "from the grade on: level 2");
        helper.succeed();
    }

    // --- A joint from a pack: the rest of the pack comes back ------------------------

    @GameTest(template = PLATFORM)
    public static void aJointFromAPackLeavesTheRest(GameTestHelper helper) {
        // The recipe is built directly and driven as crafting would drive it: matches, then
        // assemble, then getRemainingItems.
        JointRecipe recipe = new JointRecipe(CraftingBookCategory.MISC);
        ItemStack papers = new ItemStack(ModItems.ROLLING_PAPERS.get());
        ItemStack brick = Grade.with(new ItemStack(ModItems.pack("weed", PackSize.BRICK)), 2);
        // A grid two wide and one high, holding papers and a grade 2 brick.
        CraftingInput input = CraftingInput.of(2, 1, List.of(papers, brick));
        helper.assertTrue(recipe.matches(input, helper.getLevel()), "papers and a brick roll");
        ItemStack joint = recipe.assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(joint.is(ModItems.JOINT.get()) && Grade.of(joint) == 2,
                "a joint of the brick's grade");
        // Every non-empty remainder must be weed of grade 2, so the papers' slot has to come back
        // empty.
        int grams = 0;
        for (ItemStack rest : recipe.getRemainingItems(input)) {
            if (!rest.isEmpty()) {
                helper.assertTrue(Ware.of(rest) == Ware.WEED && Grade.of(rest) == 2,
                        "the rest keeps ware and grade");
                grams += Product.gramsPerItem(rest) * rest.getCount();
            }
        }
        // Rolling uses one gram, so the remainders total the brick's grams minus 1.
        helper.assertTrue(grams == PackSize.BRICK.grams() - 1, "the rest is all but one gram: " + grams);
        // Smaller packs roll too, other ware does not
        helper.assertTrue(recipe.matches(CraftingInput.of(2, 1, List.of(papers,
                        new ItemStack(ModItems.pack("weed", PackSize.EIGHTH)))), helper.getLevel()),
                "an eighth rolls too");
        // Cocaine beside papers must not match.
        helper.assertFalse(recipe.matches(CraftingInput.of(2, 1,
                        List.of(papers, new ItemStack(ModItems.COCAINE.get()))), helper.getLevel()),
                "cocaine does not");
        helper.succeed();
    }

    // --- Taking a dose loses nothing ---------------------------------------------------

    @GameTest(template = PLATFORM)
    public static void takingADoseLosesNothing(GameTestHelper helper) {
        // Three ounces in one slot: one gram less, the stack stays together
        FakePlayer player = player(helper, "consume_take");
        // Placing the player inside the test area keeps the items it drops within the region
        // searched further down.
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 2.0, 1.5)));
        // Three ounce packs stacked in one slot: 3 × 28 = 84 g, so one dose leaves 83 g.
        ItemStack ounces = new ItemStack(ModItems.pack("weed", PackSize.OUNCE), 3);
        // Putting this very stack into slot 0 lets take work on the inventory's own stack.
        player.getInventory().items.set(0, ounces);
        Doses.take(player, ounces);
        helper.assertTrue(weedGrams(player, 0) == 83, "one gram less: " + weedGrams(player, 0));

        // In the off-hand it's taken too, the rest comes back to the inventory
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.OFF_HAND,
                new ItemStack(ModItems.pack("weed", PackSize.OUNCE)));
        ItemStack found = Doses.find(player, Ware.WEED);
        // Only the off-hand holds weed now, so find must return that exact stack, compared by
        // identity.
        helper.assertTrue(found == player.getOffhandItem(), "found in the other hand");
        Doses.take(player, found);
        // The off-hand is emptied and the 27 g rest lands in the main inventory, where weedGrams
        // counts it.
        helper.assertTrue(player.getOffhandItem().isEmpty() && weedGrams(player, 0) == 27,
                "rest in the inventory");

        // A full inventory drops it next to the player - nothing lost
        player.getInventory().clearContent();
        // Full dirt stacks in every main slot leave no room for the leftover packs from the ounce.
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            player.getInventory().items.set(i, new ItemStack(Items.DIRT, 64));
        }
        ItemStack ounce = new ItemStack(ModItems.pack("weed", PackSize.OUNCE));
        player.getInventory().items.set(0, ounce);
        Doses.take(player, ounce);
        // What did not fit lies next to the player
        int dropped = 0;
        // Searches item entities within four blocks of the player, counts only weed, and discards
        // each counted entity so it does not stay in the world.
        for (ItemEntity item : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, player.getBoundingBox().inflate(4))) {
            if (Ware.of(item.getItem()) == Ware.WEED) {
                dropped += Product.gramsPerItem(item.getItem()) * item.getItem().getCount();
                item.discard();
            }
        }
        // Inventory grams plus dropped grams must total 27, however the rest got split between
        // them.
        helper.assertTrue(weedGrams(player, 0) + dropped == 27, "nothing lost: " + weedGrams(player, 0)
                + " + " + dropped);
        helper.succeed();
    }

    // --- The pipe: durability, dose charge, creative ---------------------------------------

    @GameTest(template = PLATFORM)
    public static void thePipeWearsOutButCreativeKeepsAll(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_pipe");
        ItemStack pipe = new ItemStack(ModItems.GLASS_PIPE.get());
        ItemStack crystal = new ItemStack(ModItems.CRYSTAL_BAG.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, pipe);
        player.getInventory().items.set(1, crystal);
        // finishUsingItem on the held pipe takes its dose from the crystal bags in the inventory.
        pipe.finishUsingItem(helper.getLevel(), player);
        // In survival, one use costs one point of durability and one of the three crystal bags.
        helper.assertTrue(pipe.getDamageValue() == 1 && crystal.getCount() == 2,
                "survival: worn and one used: " + pipe.getDamageValue() + "/" + crystal.getCount());
        helper.assertTrue(player.hasEffect(ModConsume.HIGH), "high");

        // Creative: pipe and dose stay whole
        FakePlayer creative = player(helper, "consume_creative");
        // instabuild is the creative flag for these calls; finally resets it so the player is not
        // left creative.
        creative.getAbilities().instabuild = true;
        try {
            ItemStack pipe2 = new ItemStack(ModItems.GLASS_PIPE.get());
            ItemStack crystal2 = new ItemStack(ModItems.CRYSTAL_BAG.get(), 3);
            creative.setItemInHand(InteractionHand.MAIN_HAND, pipe2);
            creative.getInventory().items.set(1, crystal2);
            pipe2.finishUsingItem(helper.getLevel(), creative);
            // Creative leaves the pipe's damage at 0 and all three bags in place, yet still gives
            // the high.
            helper.assertTrue(pipe2.getDamageValue() == 0 && crystal2.getCount() == 3,
                    "creative: nothing used");
            helper.assertTrue(creative.hasEffect(ModConsume.HIGH), "but high");

            // Taking a dose in creative doesn't touch the pack either
            ItemStack ounce = new ItemStack(ModItems.pack("weed", PackSize.OUNCE));
            // This ounce is not in the inventory; take must still hand out a weed dose while the
            // pack's count stays at 1.
            ItemStack dose = Doses.take(creative, ounce);
            helper.assertTrue(ounce.getCount() == 1 && Ware.of(dose) == Ware.WEED,
                    "a pack stays whole");
        } finally {
            creative.getAbilities().instabuild = false;
        }
        helper.succeed();
    }

    // --- Newly tracked players: the look is sent at once -----------------------------

    @GameTest(template = PLATFORM)
    public static void newWatchersAreAlwaysTold(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_watch");
        // No state yet: the look is 0
        helper.assertTrue(Consumption.lookFor(player).flags() == 0, "nothing yet: told 0");
        // Creating the state alone changes nothing
        ConsumeState state = Consumption.state(player);
        // lookFor must report 0 both before any state exists and right after one is created, since
        // no use has been recorded yet.
        helper.assertTrue(Consumption.lookFor(player).flags() == 0, "nothing sent yet: still 0");
        // After cocaine the look shows the white nose (flag 4)
        long now = helper.getLevel().getGameTime();
        Consumption.consume(player, Ware.COCAINE, new ItemStack(ModItems.COCAINE.get()), now);
        helper.assertTrue((Consumption.lookFor(player).flags()
                & 4) != 0, "the look once there is one");
        // The look names the player's own entity id, so a watcher can apply it to the right
        // entity.
        helper.assertTrue(Consumption.lookFor(player).entityId() == player.getId(),
                "about the right player");
        // highest() above 0 shows that the state fetched earlier is the same object consume wrote
        // to.
        helper.assertTrue(state.highest() > 0, "state kept");
        helper.succeed();
    }

    // --- Withdrawal effects: end together with their stage -------------------

    @GameTest(template = PLATFORM)
    public static void withdrawalEffectsEndWithTheirStage(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_stage_end");
        ConsumeState state = Consumption.state(player);
        long day = CalendarBridge.dayTicks();
        long now = helper.getLevel().getGameTime() + 20 * day;
        // Cocaine addiction 50 gives withdrawal stages, as cannabis at 50 does.
        state.setAddiction(Group.COCAINE, 50.0);

        // Stage 3, then back to stage 2: the effects of stage 3 go, the withdrawal level follows
        state.setLastUse(Group.COCAINE, now - 5 * day);
        state.setDecayAt(now);
        // The player gets its own long hunger effect, amplifier 0, before any withdrawal, so the
        // end of the test can check that it survives.
        player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 6000, 0));
        // Five days since use gives stage 3, with nausea and weakness.
        Consumption.update(player, now);
        helper.assertTrue(player.hasEffect(MobEffects.CONFUSION)
                && player.hasEffect(MobEffects.WEAKNESS), "stage 3");
        state.setLastUse(Group.COCAINE, now - day - day / 2);
        // Moving the last use to one and a half days back and updating a second later drops the
        // stage to 2.
        Consumption.update(player, now + 20);
        helper.assertTrue(state.stage() == 2 && !player.hasEffect(MobEffects.CONFUSION),
                "nausea goes with stage 3");
        // Amplifier 1 is withdrawal level 2, matching stage 2.
        helper.assertTrue(player.getEffect(ModConsume.WITHDRAWAL).getAmplifier() == 1,
                "the withdrawal level follows");

        // A fresh use ends the withdrawal and all its effects at once
        state.setLastUse(Group.COCAINE, now + 40);
        // A last use at the update time itself means no time since use, so stage 0 must come with
        // every withdrawal effect removed together.
        Consumption.update(player, now + 40);
        helper.assertTrue(state.stage() == 0 && !player.hasEffect(ModConsume.WITHDRAWAL)
                && !player.hasEffect(MobEffects.WEAKNESS), "all of the withdrawal goes at once");
        // The hunger added earlier must survive, so ending withdrawal does not remove that effect.
        helper.assertTrue(player.hasEffect(MobEffects.HUNGER), "the own potion stays");
        helper.succeed();
    }

    // --- Calmex, taken offline: no extra beyond its duration -----------------------------

    @GameTest(template = PLATFORM)
    public static void calmexOfflineGivesNoExtra(GameTestHelper helper) {
        FakePlayer player = player(helper, "consume_offline");
        ConsumeState state = Consumption.state(player);
        long day = CalendarBridge.dayTicks();
        long now = helper.getLevel().getGameTime() + 20 * day;
        // Addiction 90 with the last use two days back.
        state.setAddiction(Group.SYNTHETICS, 90.0);
        state.setLastUse(Group.SYNTHETICS, now - 2 * day);
        state.setDecayAt(now);
        Consumption.calmex(player, now);
        // calmexUntil minus now is how long this Calmex dose works, in ticks.
        long calmex1 = state.calmexUntil() - now;
        // Away for a day longer than Calmex works
        long away = calmex1 + day;
        // One update spanning the whole absence must apply doubled decay over the Calmex span and
        // normal decay for the rest.
        Consumption.update(player, now + away);
        double sunk = 90.0 - state.addiction(Group.SYNTHETICS);
        // Doubled while the Calmex worked, normal afterwards
        double expected = ServerConfig.CONSUMPTION_DECAY.get() * (away + calmex1) / day;
        // The expected loss is capped at 90, the starting value, so the addiction has to stop at
        // zero.
        helper.assertTrue(Math.abs(sunk - Math.min(90.0, expected)) < 0.01,
                "doubled only while Calmex worked: " + sunk + " vs " + expected);
        helper.succeed();
    }
}
