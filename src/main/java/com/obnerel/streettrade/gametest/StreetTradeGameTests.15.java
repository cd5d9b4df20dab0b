/*
 * Game tests that drive the cellar lab, the smuggler's crate gate and the order terminal through
 * their public methods inside a live test level, checking returned values, item counts and money.
 * Lab tests build a lab, set its owner, tier and crates, then move time by calling settle with
 * explicit game times, so a day's production is checked without waiting for real ticks. Terminal
 * tests place a terminal, fund a player with cash notes, point the terminal at an entry, order,
 * and then read back cash, parcels and due times. CellarLabs.get(level) is level-wide state that
 * links a lab's tier to what the smuggler will sell. The one test that changes a config value puts
 * the old value back in a finally block.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.cellar.CellarLabView;
import com.obnerel.streettrade.cellar.CellarLabs;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.network.TerminalStatePayload;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;
import com.obnerel.streettrade.terminal.TerminalShop;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * A cellar lab with no tier makes nothing; tier 1 makes one standard kilo a day from one crate
     * each, tier 3 makes ten premium kilos a day.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabMakesKilosByTier(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(4, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());

        helper.assertTrue(
                lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 20)) == 20
                        && lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 20)) == 20,
                "crates in");

        // Crates in, no tier yet: nothing works.
        long t = level.getGameTime();
        // settle takes absolute game times; a Minecraft day is 24,000 ticks. Settling at t and
        // again a full day later with tier 0 must still leave the output empty.
        lab.settle(level, t);
        lab.settle(level, t + 24_000L);
        helper.assertTrue(lab.output().isEmpty(), "no tier, no kilos");

        // tier 1: one batch a day, one standard kilo.
        lab.setTier(level, 1);
        // The assertion expects one kilo from a settle at the same time as the last one, right
        // after setTier. Counts: 20 crates of each go in and one batch uses one of each, leaving
        // 19 and 19; grade 0 is standard.
        lab.settle(level, t + 24_000L);
        helper.assertTrue(lab.output().getCount() == 1 && Grade.of(lab.output()) == 0
                        && lab.coca() == 19 && lab.reagent() == 19,
                "tier 1: one standard kilo a day from one crate each");

        // tier 3 works the same recipe but brews it premium. It mixes no standard kilos.
        lab.setTier(level, 3);
        // At tier 3, possible reports 0 while the standard kilo still sits in the output. Taking
        // it out empties the slot, so the later count of 10 holds only premium kilos.
        helper.assertTrue(lab.possible(level) == 0, "a premium lab does not mix into standard kilos");
        helper.assertTrue(lab.takeOutput(level).getCount() == 1, "taken out");
        // Repeating t + 24,000 adds nothing, because that time is already settled. The step to t +
        // 48,000 is one day at tier 3, which must give 10 kilos of grade 2.
        lab.settle(level, t + 24_000L);
        lab.settle(level, t + 48_000L);
        helper.assertTrue(lab.output().getCount() == 10 && Grade.of(lab.output()) == 2, "tier 3: ten premium kilos a day: "
                + lab.output());

        // These static helpers are checked apart from any lab. kilosPerDay(2) is 3.0, so tiers 1,
        // 2 and 3 give 1, 3 and 10 kilos a day. gradeFor(2, 1) must be 0; the message ties it to
        // crystal, which is mode 1.
        helper.assertTrue(CellarLabBlockEntity.kilosPerDay(2) == 3.0
                        && CellarLabBlockEntity.gradeFor(2, 1) == 0,
                "tier 2 makes three; crystal has no grade");
        helper.succeed();
    }

    /**
     * The recipe a lab works is saved as the recipe's id. Old saves carried only a Mode number, 0 for
     * cocaine and 1 for crystal, and keep working; a lab whose recipe is gone falls back to the first
     * recipe.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabKeepsItsRecipeById(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // LEGACY_MODES maps the old Mode numbers to recipe ids. Index 0 is the cocaine recipe and
        // index 1 is crystal, as the loads below confirm.
        ResourceLocation cocaine = CellarLabBlockEntity.LEGACY_MODES.get(0);
        ResourceLocation crystal = CellarLabBlockEntity.LEGACY_MODES.get(1);
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(4, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());

        // A new lab needs no setup to have a recipe: recipe(level) is non-null and the id stored
        // is the first recipe's, cocaine.
        helper.assertTrue(lab.recipe(level) != null && cocaine.equals(lab.recipeId()),
                "a new lab works the first recipe, pinned by id: " + lab.recipeId());

        // A save from before carried only a Mode number.
        CompoundTag tag = lab.saveWithoutMetadata(level.registryAccess());
        tag.remove("Recipe");
        tag.putInt("Mode", 1);
        lab.loadWithComponents(tag, level.registryAccess());
        helper.assertTrue(crystal.equals(lab.recipeId()) && lab.mode(level) == 1,
                "the old Mode 1 becomes crystal");

        // After the legacy load, a fresh save writes the crystal id under Recipe in its string
        // form.
        CompoundTag saved = lab.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(crystal.toString().equals(saved.getString("Recipe")), "saved by id: " + saved);
        // Here both keys are present and disagree: Mode 0 would mean cocaine, while Recipe says
        // crystal. The load must keep crystal, so Recipe wins over Mode.
        saved.putInt("Mode", 0);
        lab.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(crystal.equals(lab.recipeId()), "Recipe beats Mode");

        // Crystal takes precursor and reagent crates, not coca. With five of each at tier 1, one
        // day must give a crystal kilo of grade 0.
        lab.setTier(level, 1);
        helper.assertTrue(lab.insert(level, new ItemStack(ModItems.PRECURSOR_CRATE.get(), 5)) == 5
                        && lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 5)) == 5,
                "crates in");
        lab.settle(level, level.getGameTime() + 24_000L);
        helper.assertTrue(lab.output().is(ModItems.PACKS.get("crystal_kilo").get())
                        && Grade.of(lab.output()) == 0,
                "crystal kilos: " + lab.output());
        lab.takeOutput(level);

        // Cycling the mode steps through the recipes.
        lab.cycleMode(level);
        // One cycle from crystal, mode 1, must land on cocaine, mode 0, so stepping wraps after
        // crystal. A second cycle returns to crystal.
        helper.assertTrue(cocaine.equals(lab.recipeId()) && lab.mode(level) == 0, "next: cocaine");
        lab.cycleMode(level);
        helper.assertTrue(crystal.equals(lab.recipeId()), "and back");

        // A recipe that is gone does not leave the lab idle.
        lab.setRecipeId(ResourceLocation.fromNamespaceAndPath("streettrade", "processing/gone"));
        // This id has no recipe behind it. recipe(level) must still return a recipe and mode must
        // read 0, so the lookup falls back to the first recipe instead of leaving the lab without
        // one.
        helper.assertTrue(lab.recipe(level) != null && lab.mode(level) == 0,
                "a missing recipe falls back to the first");
        helper.succeed();
    }

    /**
     * A lab under enough cover draws less heat than one under the open sky; a roof alone, or one open
     * cell over it, is not enough.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarLabUndergroundDrawsLessHeat(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // underground and heatFor are static and take level coordinates, so the controller's
        // position is made absolute.
        BlockPos controller = helper.absolutePos(new BlockPos(3, 1, 4));
        Direction front = Direction.NORTH;

        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "under the open sky");
        // The last argument is 1; the assertion calls it one kilo. Surface heat is 3.0 and
        // underground heat 0.5. Both are doubles, so they are compared within 1e-9.
        double surface = CellarLabBlockEntity.heatFor(level, controller, front, 1);
        helper.assertTrue(Math.abs(surface - 3.0) < 1e-9, "a kilo draws 3.0 at the surface: " + surface);

        // A roof is not enough.
        int roof = controller.getY() + CellarLabBlockEntity.STRUCTURE.height();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Flag 3 both notifies neighbours and sends the change to clients, the usual value
                // for setBlock.
                level.setBlock(new BlockPos(controller.getX() + dx, roof, controller.getZ() + dz),
                        Blocks.STONE.defaultBlockState(), 3);
            }
        }
        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "a roof alone is not underground");

        // Stone stacked above it up to the configured cover.
        for (int dy = 1; dy < Config.CELLAR_UNDERGROUND_COVER.get(); dy++) {
            // dy runs from 1 to cover minus 1, so with the roof block the controller's column
            // holds exactly the configured cover. With a cover of 3, that is the roof plus two
            // stones above it.
            level.setBlock(
                    new BlockPos(controller.getX(), roof + dy, controller.getZ()), Blocks.STONE.defaultBlockState(), 3);
        }
        helper.assertTrue(CellarLabBlockEntity.underground(level, controller, front), "under three blocks of stone");
        double underground = CellarLabBlockEntity.heatFor(level, controller, front, 1);
        helper.assertTrue(Math.abs(underground - 0.5) < 1e-9, "a kilo draws 0.5 underground: " + underground);

        // One open cell over the vat and it is under the sky again.
        BlockPos vat = CellarLabBlockEntity.STRUCTURE.position(controller, front,
                CellarLabBlockEntity.STRUCTURE.height() - 1, 1, 0);
        // position(controller, front, height - 1, 1, 0) names a cell in the top layer of the
        // structure, taken as the vat. Only the roof cell over it is opened; the rest of the slab
        // and the stacked column stay.
        level.setBlock(new BlockPos(vat.getX(), roof, vat.getZ()), Blocks.AIR.defaultBlockState(), 3);
        // Clear any barriers in that column all the way up.
        for (int y = roof + 1; y < level.getMaxBuildHeight(); y++) {
            BlockPos up = new BlockPos(vat.getX(), y, vat.getZ());
            // Every block above the opened cell is read up to the build height, and only barriers
            // are turned to air, so no barrier remains in that column.
            if (level.getBlockState(up).is(Blocks.BARRIER)) {
                level.setBlock(up, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // One open column over a single structure cell is enough to count as under the sky again.
        // The cover test therefore looks at the lab's cells, not just the controller's column.
        helper.assertTrue(!CellarLabBlockEntity.underground(level, controller, front), "sky over one cell");
        helper.succeed();
    }

    /**
     * A tier is bought with money from the account, and only for a complete lab.
     */
    @GameTest(template = "gametest_platform")
    public static void cellarTierNeedsTheLabAndCleanMoney(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "cellar");
        BlockPos at = new BlockPos(4, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, at, Direction.NORTH);
        lab.setOwner(player.getUUID());

        // The prices per tier, and nothing past the last.
        helper.assertTrue(CellarLabBlockEntity.nextTierDollars(0) == 50_000L
                        && CellarLabBlockEntity.nextTierDollars(1) == 500_000L
                        && CellarLabBlockEntity.nextTierDollars(2) == 5_000_000L
                        && CellarLabBlockEntity.nextTierDollars(3) < 0L,
                "the prices");

        // The prices above end at tier 2; nextTierDollars(3) is negative, so tier 3 is the last.
        // With no money, upgrade must return false and the tier must stay 0.
        helper.assertTrue(!CellarLabView.upgrade(lab, level, player) && lab.tier() == 0,
                "no money, no tier");

        // Money in the account, not the pocket.
        MoneyAPI.deposit(level.getServer(), MoneyAPI.accountOf(player), 5_000_000L);
        // The deposit goes to the account, not the inventory. 5,000,000 is exactly what a tier-1
        // upgrade must take, since the balance has to reach 0 afterwards. That matches a price of
        // 50,000 dollars counted in cents, as the terminal's 1,100 for $11 counts.
        BlockPos casing = CellarLabBlockEntity.STRUCTURE.position(helper.absolutePos(at),
                Direction.NORTH, 1, 0, 0);
        // Removing one casing block, at layer 1 and offsets 0, 0 from the controller, leaves the
        // structure incomplete. The upgrade must refuse and the balance must stay at 5,000,000, so
        // completeness is checked before anything is charged.
        level.setBlock(casing, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(
                !CellarLabView.upgrade(lab, level, player)
                        && MoneyAPI.balance(player) == 5_000_000L,
                "an incomplete lab is not upgraded and costs nothing");

        // Putting the casing back restores the structure. The same call must now succeed, set tier
        // 1 and empty the account.
        level.setBlock(casing, ModBlocks.CELLAR_LAB_CASING.get().defaultBlockState(), 3);
        helper.assertTrue(
                CellarLabView.upgrade(lab, level, player) && lab.tier() == 1
                        && MoneyAPI.balance(player) == 0L,
                "tier 1 for 50,000 $ from the account");

        // The level-wide CellarLabs record must report tier 1 as this owner's best. The crate gate
        // in the next test reads the same record.
        helper.assertTrue(CellarLabs.get(level).best(player.getUUID()) == 1, "the books know the tier");
        helper.succeed();
    }

    /**
     * The smuggler sells crates only to a player with a lab of tier 1; offers without a lab tier stay
     * for sale.
     */
    @GameTest(template = "gametest_platform")
    public static void labTierUnlocksTheCrates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity smuggler = person(helper, Supplier.role(SupplierType.IMPORT), new BlockPos(3, 1, 3));
        Player player = player(helper, ItemStack.EMPTY);

        // The crate offer is found by comparing item identity with the coca crate. The seed offer
        // is simply the first import offer, and it must need no lab tier.
        SupplierCatalog.Offer crate = SupplierCatalog.offers(SupplierType.IMPORT).stream()
                .filter(o -> o.item().get() == ModItems.COCA_CRATE.get())
                .findFirst().orElseThrow();
        SupplierCatalog.Offer seed = SupplierCatalog.offers(SupplierType.IMPORT).get(0);
        helper.assertTrue(crate.labTier() == 1 && seed.labTier() == 0,
                "crates need tier 1, the old offers nothing");

        // labAllows takes the supplier person, the buyer and the offer. With no lab recorded for
        // the player, the crate is refused but the tier-0 offer passes.
        helper.assertTrue(!Supplier.labAllows(smuggler, player, crate)
                        && Supplier.labAllows(smuggler, player, seed),
                "without a lab no crates");

        // Registering a tier-1 lab for the player at a chosen position is enough; no lab block is
        // built, so the gate goes by the CellarLabs record alone.
        CellarLabs.get(level).set(level, helper.absolutePos(new BlockPos(1, 1, 1)), player.getUUID(), 1);
        helper.assertTrue(Supplier.labAllows(smuggler, player, crate),
                "with a tier-1 lab the crates are for sale");

        // A removed lab takes its crates off the menu.
        CellarLabs.get(level).remove(level, helper.absolutePos(new BlockPos(1, 1, 1)));
        // Removing the record by the same position takes the tier away, and the crate is refused
        // again.
        helper.assertTrue(!Supplier.labAllows(smuggler, player, crate), "broken lab, locked again");
        helper.succeed();
    }

    /**
     * A lab that is broken makes nothing, and the days it was broken are not paid out once it is
     * repaired.
     */
    @GameTest(template = "gametest_platform")
    public static void brokenCellarLabEarnsNoTime(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(4, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, at, Direction.NORTH);
        lab.setOwner(UUID.randomUUID());
        // Ten crates of each at tier 1 would lose one of each per working day. The test checks at
        // the end that coca is still 10.
        lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 10));
        lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 10));
        lab.setTier(level, 1);

        long t = level.getGameTime();
        // The casing at layer 1, offsets 1 and 2, is removed. formed() must turn false straight
        // away without any settle, so the block change itself reaches the controller.
        BlockPos casing = CellarLabBlockEntity.STRUCTURE.position(helper.absolutePos(at), Direction.NORTH, 1, 1, 2);
        level.setBlock(casing, Blocks.AIR.defaultBlockState(), 3);
        helper.assertTrue(!lab.formed(), "a broken casing tells the controller at once");

        // Broken for two whole days.
        lab.settle(level, t + 48_000L);
        // A settle two days (48,000 ticks) later finds the lab unformed and must produce nothing.
        helper.assertTrue(lab.output().isEmpty(), "two days broken make nothing");

        // Set it back: it works again from there, but the broken days are not cooked up now.
        level.setBlock(casing, ModBlocks.CELLAR_LAB_CASING.get().defaultBlockState(), 3);
        // This is checked right after the casing is restored, with no settle in between. formed()
        // is true again while output is still empty and coca still 10, so the broken days are not
        // credited on repair.
        helper.assertTrue(lab.formed() && lab.output().isEmpty() && lab.coca() == 10,
                "set back, it works again but the broken days are not paid");
        helper.succeed();
    }

    /** Places an order terminal at a relative position and gives it an owner. */
    private static OrderTerminalBlockEntity orderTerminal(GameTestHelper helper, BlockPos pos, UUID owner) {
        helper.getLevel()
                .setBlock(helper.absolutePos(pos), ModBlocks.ORDER_TERMINAL.get().defaultBlockState(), 3);
        // The block entity is fetched by the relative position. If it is missing or of another
        // type, a GameTestAssertException fails the test rather than returning null.
        if (helper.getBlockEntity(pos) instanceof OrderTerminalBlockEntity terminal) {
            terminal.setOwner(owner);
            return terminal;
        }
        throw new GameTestAssertException("no order terminal");
    }

    /** Places a shell company at a relative position and sets it up for an owner. */
    static ShellCompanyBlockEntity shellCompany(GameTestHelper helper, BlockPos pos, UUID owner) {
        helper.getLevel()
                .setBlock(helper.absolutePos(pos), ModBlocks.SHELL_COMPANY.get().defaultBlockState(), 3);
        if (helper.getBlockEntity(pos) instanceof ShellCompanyBlockEntity company) {
            // setUp receives the owner and the level's random source.
            company.setUp(owner, helper.getLevel().random);
            return company;
        }
        throw new GameTestAssertException("no shell company");
    }

    /** Puts the given amount as cash notes into the player's inventory. */
    private static void giveCash(Player player, long cents) {
        // MoneyAPI.cash turns a sum in cents into note stacks, and each stack goes into the
        // inventory in turn. 10,000 is $100, since an $11 order costs 1,100.
        for (ItemStack notes : MoneyAPI.cash(cents)) {
            player.getInventory().add(notes);
        }
    }

    /** The entry a supplier type sells for an item, in its base strain. */
    private static TerminalTrade.Entry entryOf(
            SupplierType type, Item item) {
        // Only base-strain entries (strain 0) are kept, and the item is matched by identity.
        // orElseThrow throws when no entry matches, which fails the test.
        return TerminalTrade.entries().stream()
                .filter(e -> e.type() == type && e.offer().item().get() == item
                        && e.offer().strain() == 0)
                .findFirst().orElseThrow();
    }

    /** Points the terminal at an entry by its supplier key and index. */
    private static void point(OrderTerminalBlockEntity terminal,
                              TerminalTrade.Entry entry) {
        // The entry is selected by its supplier key together with its own index.
        terminal.select(entry.type().key(), entry.index());
    }

    private static int count(List<ItemStack> stacks, Item item) {
        // Sums the counts of every stack of the item, so split stacks count in full. An empty list
        // gives 0.
        int n = 0;
        for (ItemStack stack : stacks) {
            if (stack.is(item)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    /**
     * The terminal sells every supplier's offers, once each, at the supplier's price plus 10 %, and
     * delivers after 2,400 ticks.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalSellsTheSupplierListsAndDeliversLater(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // An identity set counts two offers that compare equal but are separate objects as two.
        // The terminal's entry list must be exactly that long.
        Set<SupplierCatalog.Offer> all = Collections
                .newSetFromMap(new IdentityHashMap<>());
        for (SupplierType type : SupplierType.values()) {
            all.addAll(SupplierCatalog.offers(type));
        }
        helper.assertTrue(TerminalTrade.entries().size() == all.size(),
                "every offer of every supplier, once");

        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "caller");
        // The player gets $100 in notes and owns the terminal.
        giveCash(player, 10_000L);
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                player.getUUID());
        TerminalTrade.Entry seed = entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get());
        point(terminal, seed);
        // price(seed, 0) must be 1,100 cents: the farmer's 1,000 plus 10 %, which is 100.
        helper.assertTrue(TerminalTrade.price(seed, 0) == 1100L,
                "the farmer's $10 plus 10 % for the delivery");

        long now = level.getGameTime();
        // The price comes out of carried cash: 10,000 − 1,100 = 8,900. The parcel is then due
        // exactly 2,400 ticks after the order, and takeArrived hands it out only from that time.
        helper.assertTrue(TerminalTrade.order(level, terminal, player, 1) == TerminalTrade.Result.ORDERED,
                "ordered");
        helper.assertTrue(MoneyAPI.cashCarried(player) == 8_900L,
                "paid in cash: " + MoneyAPI.cashCarried(player));
        // Not there yet: nothing to take, and the next parcel is due later.
        helper.assertTrue(terminal.takeArrived(now).isEmpty()
                        && terminal.next(now) != null && terminal.next(now).due() == now + 2400L,
                "on its way for 2,400 ticks");
        // 2,400 ticks later it has arrived.
        helper.assertTrue(count(terminal.takeArrived(now + 2400L),
                        ModItems.WEED_SEED.get()) == 1, "then it is there");
        helper.succeed();
    }

    /**
     * With limited stock turned on, the terminal sells only what the supplier has in stock.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalKeepsTheStock(GameTestHelper helper) {
        // The current value is saved before the switch and set back in finally. The change then
        // cannot leak into later tests, even when an assertion throws.
        boolean limited = Config.TERMINAL_LIMITED_STOCK.get();
        Config.TERMINAL_LIMITED_STOCK.set(true);
        try {
            ServerLevel level = helper.getLevel();
            ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "greedy");
            giveCash(player, 50_000L);
            OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                    player.getUUID());
            point(terminal, entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get()));
            // Eight are asked for while only two are in stock. The order still returns ORDERED,
            // but only two are delivered and charged: 50,000 − 2 × 1,100 = 47,800.
            helper.assertTrue(TerminalTrade.order(level, terminal, player, 8) == TerminalTrade.Result.ORDERED,
                    "ordered");
            // Eight asked for, but only two in stock, and only two paid for.
            helper.assertTrue(count(terminal.takeAll(), ModItems.WEED_SEED.get()) == 2
                            && MoneyAPI.cashCarried(player) == 47_800L,
                    "a stranger finds two in stock (half of his four a day), and pays for two");
            // With the stock used up, a further order of one must return LIMIT.
            helper.assertTrue(TerminalTrade.order(level, terminal, player, 1)
                            == TerminalTrade.Result.LIMIT,
                    "then none until it fills up");
            helper.succeed();
        } finally {
            Config.TERMINAL_LIMITED_STOCK.set(limited);
        }
    }

    /**
     * Runs the shop's state and actions directly, as the terminal's screen would: the terminal itself
     * has to refuse what is not allowed.
     */
    @GameTest(template = "gametest_platform")
    public static void orderTerminalShopShowsTheListAndOrders(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "shopper");
        giveCash(player, 10_000L);
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                player.getUUID());
        TerminalStatePayload.Outcome none = TerminalStatePayload.Outcome.NONE;
        // state builds the whole payload the screen would receive; the outcome passed in is NONE.
        TerminalStatePayload s = TerminalShop.state(level, terminal, player, none);
        // There is one line per entry, and one supplier account per SupplierType in values()
        // order. Index 0 is open and index 1 is not.
        helper.assertTrue(s.lines().size() == TerminalTrade.entries().size()
                        && s.suppliers().size() == SupplierType.values().length,
                "a line per entry, an account per supplier");
        helper.assertTrue(s.suppliers().get(0).open() && !s.suppliers().get(1).open(),
                "farmer open, forager not yet");

        // Line positions are positions in TerminalTrade.entries(). indexOf therefore gives both
        // the row in s.lines() and the index act expects.
        int seed = TerminalTrade.entries().indexOf(entryOf(SupplierType.SEEDS, ModItems.WEED_SEED.get()));
        int coca = TerminalTrade.entries().indexOf(entryOf(SupplierType.IMPORT, ModItems.COCA_SEED.get()));
        // With limited stock off, remaining and stock both read Integer.MAX_VALUE. A line's state
        // is a Result ordinal: NONE means nothing blocks the order, and a closed supplier's line
        // carries CLOSED.
        helper.assertTrue(s.lines().get(seed).price() == 1_100L && s.lines().get(seed).remaining() == Integer.MAX_VALUE
                        && s.lines().get(seed).stock() == Integer.MAX_VALUE
                        && s.lines().get(seed).state() == TerminalTrade.Result.NONE.ordinal(),
                "seed line: $11, no stock limit, orderable");
        helper.assertTrue(s.lines().get(coca).state() == TerminalTrade.Result.CLOSED.ordinal(),
                "smuggler's line closed");
        // cash is what the player carries in notes, the 10,000 given above.
        helper.assertTrue(s.cash() == 10_000L, "cash in hand shown");

        // Action codes: 1 orders, 2 takes out.
        int order = 1;
        int take = 2;
        // act takes the action code, the entry index and the amount. Ordering from the closed
        // smuggler gives CLOSED. Index 9999 is out of range and yields NONE instead of an error.
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, coca, 1)
                        == TerminalStatePayload.Outcome.CLOSED,
                "closed supplier: CLOSED");
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, 9999, 1) == none,
                "an entry that does not exist does nothing");
        helper.assertTrue(TerminalShop.act(level, terminal, player, order, seed, 1)
                        == TerminalStatePayload.Outcome.ORDERED,
                "ordered one");
        // As with the direct order: 10,000 − 1,100 = 8,900.
        helper.assertTrue(MoneyAPI.cashCarried(player) == 8_900L, "paid $11: " + MoneyAPI.cashCarried(player));

        // The starter comes out; the ordered seed is still on its way.
        helper.assertTrue(TerminalShop.act(level, terminal, player, take, 0, 0)
                        == TerminalStatePayload.Outcome.TAKEN,
                "starter taken out");
        // The state is read in the same tick as the order, so the parcel still shows the full
        // 2,400 ticks. The entry just ordered is the selected one.
        s = TerminalShop.state(level, terminal, player, none);
        helper.assertTrue(s.parcels().size() == 1 && s.parcels().get(0).ticksLeft() == 2400
                        && s.parcels().get(0).stack().getCount() == 1,
                "the seed on its way, 2,400 ticks left");
        helper.assertTrue(s.lines().get(seed).remaining() == Integer.MAX_VALUE
                        && s.entry() == seed,
                "still no limit, seed selected");
        // A second take finds nothing, because the seed is not due yet.
        helper.assertTrue(TerminalShop.act(level, terminal, player, take, 0, 0) == TerminalStatePayload.Outcome.NOTHING,
                "nothing more to take yet");

        // Only the owner may order.
        ServerPlayer stranger = StreetTradeGameTests.freshPlayer(helper, "stranger");
        // The stranger carries no cash, yet the outcome must be NOT_YOURS, so ownership is refused
        // before money is looked at.
        helper.assertTrue(TerminalShop.act(level, terminal, stranger, order, seed, 1)
                        == TerminalStatePayload.Outcome.NOT_YOURS,
                "only the owner orders");
        helper.succeed();
    }
}
