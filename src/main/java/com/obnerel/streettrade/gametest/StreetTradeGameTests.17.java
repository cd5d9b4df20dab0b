/*
 * Game tests for the street-trade systems. Each one places blocks on the shared gametest_platform
 * template, drives their block entities directly with explicit game times, asserts on the results
 * and then calls succeed. Days are faked by passing now + 24,000 ticks to settle or ship instead
 * of waiting, so every read of level.getGameTime() within one test returns the same tick.
 * Per-owner daily caps, shipped weight and heat are read back from DailyLimits, which the tests
 * expect companies, labs and shipments to update. The small helpers in the middle build resource
 * ids, mixed stacks and mixing tables for the mixing and pricing tests.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.cellar.CellarLabView;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyView;
import com.obnerel.streettrade.messenger.MessengerTrade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.terminal.OrderTerminalBlockEntity;
import com.obnerel.streettrade.trade.DailyLimits;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTestHolder registers these static methods under the streettrade namespace. With
 * PrefixGameTestTemplate(false), the template name gametest_platform is used as written rather
 * than prefixed with the class name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    // ---------------------------------------------------------- companies

    @GameTest(template = "gametest_platform")
    public static void twoShellCompaniesWashNoMoreThanTheBest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Both companies share one owner, so they draw on the same daily allowance. Positions are
        // relative to the test structure.
        ShellCompanyBlockEntity first = shellCompany(helper, new BlockPos(2, 1, 2), owner);
        ShellCompanyBlockEntity second = shellCompany(helper, new BlockPos(5, 1, 2), owner);
        long now = level.getGameTime();
        // Each till gets 10,000,000 cents, five times the 2,000,000 one company is expected to
        // wash in a day, so the cap decides the amounts, not the stock.
        first.fill(10_000_000, now);
        second.fill(10_000_000, now);

        // Both settle a day later; only one of the two launders.
        long a = first.settle(level, now + 24_000);
        // The order of the calls matters: the first settle uses up the owner's allowance for that
        // day, so the second returns 0. Swapping the two calls would swap a and b.
        long b = second.settle(level, now + 24_000);
        helper.assertTrue(a == 2_000_000 && b == 0,
                "two tier-1 companies wash 20,000 $ a day together: " + a + " + " + b);

        // Tomorrow the other one gets its turn.
        helper.assertTrue(second.settle(level, now + 48_000) == 2_000_000,
                "the next day the other one washes");
        // The settle at now + 48,000 just above falls into the next day's allowance. This check
        // then expects the ledger's bestFirm to report 1 for the owner.
        helper.assertTrue(DailyLimits.get(level).bestFirm(owner) == 1,
                "the books know both");

        // The limit is the player's, not the block's: another player washes freely.
        ShellCompanyBlockEntity stranger = shellCompany(helper, new BlockPos(2, 1, 5), UUID.randomUUID());
        // A fresh random owner has an untouched allowance, so a settle on the same day, at now +
        // 24,000, still yields the full 2,000,000 cents.
        stranger.fill(10_000_000, now);
        helper.assertTrue(stranger.settle(level, now + 24_000) == 2_000_000,
                "another player is not held back");

        helper.succeed();
    }

    // ---------------------------------------------------------- the cellar lab

    @GameTest(template = "gametest_platform")
    public static void twoCellarLabsMakeNoMoreThanTheBest(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Both labs face north and get the same owner in the loop below, so they share one daily
        // output cap.
        CellarLabBlockEntity first = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        CellarLabBlockEntity second = buildCellarLab(helper, new BlockPos(2, 1, 5), Direction.NORTH);
        long t = level.getGameTime();

        // Both supplied, both running through the day.
        for (CellarLabBlockEntity lab : List.of(first, second)) {
            lab.setOwner(owner);
            lab.setTier(level, 1);
            // Five crates of each input are more than the one kilo the heat test gets from two, so
            // any shortfall in output comes from the per-owner cap and not from supplies.
            lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 5));
            lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 5));
            // Settling at t first gives each lab a starting time, so the later call at t + 24,000
            // covers one full day of running.
            lab.settle(level, t);
        }
        // first is settled before second, so the expected kilo lands in first, and second finds
        // the owner's daily amount already used.
        first.settle(level, t + 24_000);
        second.settle(level, t + 24_000);

        // output() is read as a stack, and each item in it counts as one kilo.
        helper.assertTrue(first.output().getCount() == 1 && second.output().isEmpty(),
                "two tier-1 labs make one kilo a day together: "
                        + first.output() + " / " + second.output());
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void splitShipmentsCountAsOne(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID id = UUID.randomUUID();
        long now = level.getGameTime();
        // The expected return times are built from CalendarBridge's day length rather than a fixed
        // 24,000.
        long day = CalendarBridge.dayTicks();
        // Integer division followed by multiplication rounds the configured size down to a
        // multiple of 1,000. For example, 2,500 becomes 2,000, so grams and 2 * grams stay whole
        // thousands.
        long grams = Config.SHIPPING_SMALL_GRAMS.get() / 1000 * 1000L;

        // Two shipments out the same day: each by itself is a quiet order ...
        List<ItemStack> pieces = List.of(kilo("cocaine", 0, 1));
        // Both calls pass the same id and the same single-kilo pieces. The shared id is what lets
        // the ledger add them into one day's total.
        Shipping.Sent first = Shipping.ship(level, id, pieces, List.of(grams), 100_000, true);
        Shipping.Sent second = Shipping.ship(level, id, pieces, List.of(grams), 100_000, true);

        // ... but together they are not.
        helper.assertTrue(DailyLimits.get(level).shippedOn(id, CalendarBridge.dayIndex(level, now))
                        == 2 * grams,
                "the day counts both");
        // The first shipment's return time is priced on grams alone, the second on the day's
        // running total of 2 * grams. days must also grow with weight, or the two return times
        // could coincide and prove nothing.
        helper.assertTrue(first.back() == now + Shipping.days(grams) * day
                        && second.back() == now + Shipping.days(2 * grams) * day
                        && Shipping.days(2 * grams) > Shipping.days(grams),
                "the second half travels like the whole");
        // The other arguments, 0 and false, are the same on both sides, so only the weight
        // differs. The >= accepts equal chances.
        helper.assertTrue(Shipping.interceptChance(2 * grams, 0, false)
                        >= Shipping.interceptChance(grams, 0, false),
                "and is as risky as the whole");
        helper.succeed();
    }

    // ---------------------------------------------------------- dispatch box

    @GameTest(template = "gametest_platform")
    public static void dispatchBoxStaysWhileBusy(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = freshPlayer(helper, "shipper");
        ServerPlayer stranger = freshPlayer(helper, "stranger");
        BlockPos at = new BlockPos(4, 1, 2);
        // The block state is read once and reused for every check. Any change in breakability
        // therefore has to come from the block entity, since the state is never re-read.
        DispatchBoxBlockEntity box = dispatchBox(helper, at, owner.getUUID());
        BlockPos pos = helper.absolutePos(at);
        BlockState state = level.getBlockState(pos);

        // getDestroyProgress gives the fraction of the block broken per tick. A value of 0 means
        // that player can never break it, which is how ownership and the busy lock are checked
        // here.
        float idle = state.getDestroyProgress(owner, level, pos);
        helper.assertTrue(idle > 0, "an idle box can be broken by its owner");
        helper.assertTrue(state.getDestroyProgress(stranger, level, pos) == 0,
                "never by a stranger");

        // A shipment underway keeps the box in place.
        box.ship(new DispatchBoxBlockEntity.Shipment(level.getGameTime() + 24_000, 100_000, 1_000, 0, 0));
        // The shipment scheduled just above is due one day after the current tick and carries the
        // 100,000 that cash() reports later. While it is pending, busy() must hold and even the
        // owner gets 0 progress.
        helper.assertTrue(box.busy() && state.getDestroyProgress(owner, level, pos) == 0,
                "not while a shipment is underway");

        // Landed, money has arrived but is not yet taken: the box still stays.
        DispatchBoxBlockEntity.Shipment landed = box.shipments().get(0);
        // landed is called directly instead of waiting for the due tick, so the test never needs
        // to advance a day.
        box.landed(landed);
        helper.assertTrue(box.busy() && state.getDestroyProgress(owner, level, pos) == 0,
                "not while money is in it");
        // The registry entry is cast to Block to reach getExplosionResistance.
        helper.assertTrue(((net.minecraft.world.level.block.Block) ModBlocks.DISPATCH_BOX.get())
                        .getExplosionResistance() >= 1200.0F, "explosion-proof");

        // Only the owner's click collects.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The hit is aimed at the block centre from above. useWithoutItem runs the block's
        // empty-hand interaction for whichever player is passed.
        state.useWithoutItem(level, stranger, hit);
        helper.assertTrue(box.cash() == 100_000, "a stranger takes nothing");

        // The owner's click is expected to empty the box, clear busy(), and credit the same
        // 100,000 to MessengerTrade's waiting amount for that UUID.
        state.useWithoutItem(level, owner, hit);
        helper.assertTrue(box.cash() == 0 && !box.busy()
                        && MessengerTrade.waiting(level, owner.getUUID()) == 100_000,
                "the owner's click hands the cash to the courier in the Messenger");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void payoutNeverFloodsTheGround(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = freshPlayer(helper, "bagman");
        NonNullList<ItemStack> items = player.getInventory().items;
        // Every main-inventory slot from index 1 on gets a full stone stack, leaving exactly one
        // free slot for the payout.
        for (int i = 1; i < items.size(); i++) items.set(i, new ItemStack(Blocks.STONE, 64));
        // Slot 0 is cleared explicitly, because the loop above starts at 1.
        items.set(0, ItemStack.EMPTY);

        // More cash than the one free slot can hold.
        long cents = 5_000_000_000L;
        // 5,000,000,000 cents is more than the one free slot can hold, so payCash can place only
        // part of it. Its return value is the amount actually handed over.
        long given = Shipping.payCash(player, cents);
        helper.assertTrue(given > 0 && given < cents,
                "one slot takes one bundle, the rest stays in the chat: " + given);
        helper.assertTrue(MoneyAPI.dirtyCashCarried(player) == given, "it stays dirty cash");
        // The box around the structure origin, grown by 16 blocks each way, covers the test area.
        // Any ItemEntity there would mean the overflow was dropped.
        helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(16)).isEmpty(),
                "nothing on the ground");

        // And with the pockets full, nothing is taken at all.
        helper.assertTrue(Shipping.payCash(player, cents - given) == 0, "full pockets take nothing");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void payoutFillsThePurseFirst(GameTestHelper helper) {
        ServerPlayer player = freshPlayer(helper, "pursekeeper");
        ItemStack purse = new ItemStack(com.obnerel.money.registry.ModItems.PURSE.get());
        // The purse sits in slot 5 and every other slot is as the fresh player left it. payCash is
        // expected to route the whole 123,400 into the purse.
        player.getInventory().items.set(5, purse);

        helper.assertTrue(Shipping.payCash(player, 123_400) == 123_400, "paid out");
        ItemStack held = player.getInventory().items.get(5);
        // dirtyBalance reads the purse stack itself. Together with dirtyCashCarried matching the
        // same total, the test expects the purse to count as carried dirty cash with no extra
        // notes created.
        helper.assertTrue(com.obnerel.money.cash.PurseItem.dirtyBalance(held) == 123_400,
                "all of it in the purse, dirty");
        helper.assertTrue(MoneyAPI.dirtyCashCarried(player) == 123_400,
                "no loose notes besides");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void strangersCannotUseLabOrCompany(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = freshPlayer(helper, "boss");
        ServerPlayer stranger = freshPlayer(helper, "snoop");

        BlockPos labAt = new BlockPos(2, 1, 2);
        CellarLabBlockEntity lab = buildCellarLab(helper, labAt, Direction.NORTH);
        lab.setOwner(owner.getUUID());
        BlockPos labPos = helper.absolutePos(labAt);
        // The owner was set just above, so a stranger must get 0 destroy progress.
        helper.assertTrue(level.getBlockState(labPos).getDestroyProgress(stranger, level, labPos) == 0,
                "a stranger cannot break the lab");
        // The views wrap the block entity and level, and every insert or take names the acting
        // player, which is what lets them refuse strangers.
        CellarLabView labView = new CellarLabView(lab, level);
        // insert returns how many items were accepted. coca() is checked too, so that nothing
        // slipped into the lab while 0 was reported, and take(3, ...) must return an empty stack.
        helper.assertTrue(labView.insert(new ItemStack(ModItems.COCA_CRATE.get()), stranger) == 0
                        && lab.coca() == 0 && labView.take(3, stranger).isEmpty(),
                "nor use it");

        BlockPos firmAt = new BlockPos(5, 1, 5);
        ShellCompanyBlockEntity company = shellCompany(helper, firmAt, owner.getUUID());
        BlockPos firmPos = helper.absolutePos(firmAt);
        helper.assertTrue(level.getBlockState(firmPos).getDestroyProgress(stranger, level, firmPos) == 0,
                "nor the company");
        ShellCompanyView firmView = new ShellCompanyView(company, level);
        // dirtyCash returns a list of stacks, and only the first one is offered to the company.
        ItemStack dirty = MoneyAPI.dirtyCash(100_000).get(0);
        // till() staying 0 confirms that the refused money never reached the company.
        helper.assertTrue(firmView.insert(dirty, stranger) == 0 && company.till() == 0,
                "a stranger pays nothing in");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void labHeatWithoutAVillageGoesOnThePlayer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();

        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        lab.setOwner(owner);
        lab.setTier(level, 1);
        // Two crates of each input are enough for the single kilo expected below.
        lab.insert(level, new ItemStack(ModItems.COCA_CRATE.get(), 2));
        lab.insert(level, new ItemStack(ModItems.REAGENT_CRATE.get(), 2));

        // Two settles a day apart make one kilo.
        long t = level.getGameTime();
        // Settling at t and then at t + 24,000 simulates one day of production without ticking the
        // world.
        lab.settle(level, t);
        lab.settle(level, t + 24_000);

        // now equals t, because no ticks pass inside the test method, so heat is read at the
        // current tick.
        long now = level.getGameTime();
        double heat = DailyLimits.get(level).heat(owner, now);
        // The double heat is compared with 3.0 within 1e-6. No village is set up, so the whole
        // amount is expected on the owner.
        helper.assertTrue(lab.output().getCount() == 1 && Math.abs(heat - 3.0) < 1e-6,
                "a kilo at the surface: 3.0 on the player: " + heat);
        // heatChance turns that heat into an extra shipping risk, which must be positive.
        helper.assertTrue(Shipping.heatChance(heat) > 0,
                "and his shipments get riskier: " + Shipping.heatChance(heat));
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void labAndCompanyKeepTheirBooksInTheItem(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // The lab: owner and stash stay behind, the tier moves along.
        CellarLabBlockEntity lab = buildCellarLab(helper, new BlockPos(2, 1, 2), Direction.NORTH);
        lab.setOwner(UUID.randomUUID());
        lab.setTier(level, 3);
        // collectComponents gathers the components the dropped item would carry. BLOCK_ENTITY_DATA
        // holds the saved tag as CustomData.
        CustomData labData =
                (CustomData) lab.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
        helper.assertTrue(labData != null && labData.copyTag().getInt("Tier") == 3,
                "the lab item keeps its tier");
        // A fresh lab at BlockPos.ZERO with the default cellar-lab state receives only that tag
        // through loadCustomOnly, so anything it shows afterwards came from the item data.
        CellarLabBlockEntity moved = new CellarLabBlockEntity(BlockPos.ZERO,
                ((net.minecraft.world.level.block.Block) ModBlocks.CELLAR_LAB.get()).defaultBlockState());
        moved.loadCustomOnly(labData.copyTag(), level.registryAccess());
        // owner() being null and coca() being 0 show that owner and stock were not written into
        // the item tag, while the tier of 3 was.
        helper.assertTrue(moved.tier() == 3 && moved.owner() == null && moved.coca() == 0,
                "only the tier moves along");

        // The company: the cut travels.
        ShellCompanyBlockEntity company = shellCompany(helper, new BlockPos(5, 1, 5), UUID.randomUUID());
        CustomData firmData =
                (CustomData) company.collectComponents().get(DataComponents.BLOCK_ENTITY_DATA);
        // The company stays at tier 1 and its tag's Cut must equal cut(), so the cut is stored
        // even without an upgrade.
        helper.assertTrue(company.tier() == 1
                        && firmData != null
                        && firmData.copyTag().getInt("Cut") == company.cut(),
                "a tier-1 company keeps its cut too");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void orderTerminalStaysWhileSomethingIsUnderway(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        OrderTerminalBlockEntity terminal = orderTerminal(helper, new BlockPos(2, 1, 2),
                UUID.randomUUID());
        long now = level.getGameTime();
        // The weed seed is due 2,400 ticks from now.
        terminal.deliver(new ItemStack(ModItems.WEED_SEED.get()), now + 2_400);

        // underway is true before the due tick and false at it, so the due tick itself counts as
        // arrived.
        helper.assertTrue(terminal.underway(now) && !terminal.underway(now + 2_400),
                "underway until it is due");
        helper.succeed();
    }

    // ---------------------------------------------------------- the mixing table

    private static net.minecraft.resources.ResourceLocation fx(String id) {
        // Effect ids live under the streettrade namespace.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "streettrade", id);
    }

    private static net.minecraft.resources.ResourceLocation mc(String id) {
        // Ingredient ids are vanilla ids: for example, mc("sugar") gives minecraft:sugar.
        return net.minecraft.resources.ResourceLocation.withDefaultNamespace(id);
    }

    /**
     * Tags a stack with the given effects, in order, under a fixed name, so pricing tests can use
     * mixed ware without running a table.
     */
    private static ItemStack mixed(ItemStack stack, String... effects) {
        List<net.minecraft.resources.ResourceLocation> ids = new ArrayList<>();
        for (String e : effects) ids.add(fx(e));
        // set replaces any existing MIX component, and the same stack object is returned.
        stack.set(com.obnerel.streettrade.registry.ModComponents.MIX.get(),
                new com.obnerel.streettrade.mix.MixData(ids, "Test Mix"));
        return stack;
    }

    private static com.obnerel.streettrade.mix.MixingTableBlockEntity mixingTable(
            GameTestHelper helper, BlockPos pos) {
        // Flag 3 both notifies neighbours and sends the change to clients. The position is made
        // absolute for setBlock but read back as relative through the helper.
        helper.getLevel().setBlock(helper.absolutePos(pos),
                ((net.minecraft.world.level.block.Block) com.obnerel.streettrade.registry.ModBlocks
                        .MIXING_TABLE.get()).defaultBlockState(), 3);
        // If the placed block has no mixing-table block entity, the test fails with a
        // GameTestAssertException instead of going on.
        if (helper.getBlockEntity(pos)
                instanceof com.obnerel.streettrade.mix.MixingTableBlockEntity table) return table;
        throw new net.minecraft.gametest.framework.GameTestAssertException("no mixing table");
    }

    @GameTest(template = "gametest_platform")
    public static void mixChainIsRepeatable(GameTestHelper helper) {
        var level = helper.getLevel();
        var access = level.registryAccess();

        // The chain is a pure function: same additives, same variety - always.
        List<net.minecraft.resources.ResourceLocation> items =
                List.of(mc("sugar"), mc("glow_berries"));
        // chain is called twice with the same list to show that the result repeats. The expected
        // giggly-then-glowing order mirrors the ingredient order.
        List<net.minecraft.resources.ResourceLocation> a =
                com.obnerel.streettrade.mix.Mixing.chain(access, items);
        List<net.minecraft.resources.ResourceLocation> b =
                com.obnerel.streettrade.mix.Mixing.chain(access, items);
        helper.assertTrue(a != null && a.equals(b) && a.equals(List.of(fx("giggly"), fx("glowing"))),
                "sugar then glow berries: giggly, glowing - every time: " + a);
        // A null chain is what the test expects for an item that is no ingredient.
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.chain(access, List.of(mc("stone"))) == null,
                "stone is no ingredient");

        // The table steps once per mix, and the finished mix is the variety
        // the chain promises - the grams stay on the bag.
        var player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        var table = mixingTable(helper, new BlockPos(2, 1, 2));
        table.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        // cost is read from the ware stack: 20 g of weed costs one ingredient per step.
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.cost(table.ware()) == 1,
                "20 g cost one piece a step");
        // Four sugar go onto the table. One mix call must make exactly one step, and, as checked
        // below, use exactly one sugar.
        table.addIngredient(new ItemStack(Items.SUGAR), 4);
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 1,
                "one step");
        table.addIngredient(new ItemStack(Items.GLOW_BERRIES), 4);
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 1,
                "a second step");

        // The finished stack must carry the effects Mixing.chain produced and still count 20, so
        // mixing changes the variety but not the weight.
        var first = table.ware();
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.effects(first).equals(a)
                        && first.getCount() == 20,
                "the table follows the same rules, the grams stay");
        helper.assertTrue(table.count(Items.SUGAR) == 3, "one sugar used");

        // Glow berries again change nothing, so nothing is used.
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, table, player) == 0,
                "glow berries again change nothing - nothing used");
        // The berries were already applied, so the mix above returned 0 and used nothing, leaving
        // 3 of the 4 berries added.
        helper.assertTrue(table.count(Items.GLOW_BERRIES) == 3, "still three berries");

        // Saved into the book - and a second bag on another table, following
        // the recipe, comes out the same.
        var book = com.obnerel.streettrade.mix.MixBook.get(level);
        // The key combines the product and the effect chain, and it is how the player's MixBook
        // entry is looked up.
        String key = com.obnerel.streettrade.mix.Mixing.key(
                com.obnerel.streettrade.trade.Product.WEED, a);
        // The recipe is compared with the ingredient list items, not with the effects.
        var recipe = book.recipe(player.getUUID(), key);
        helper.assertTrue(recipe != null && recipe.chain().equals(items),
                "the variety is in the player's book: " + recipe);

        var other = mixingTable(helper, new BlockPos(4, 1, 2));
        other.setWare(new ItemStack(ModItems.WEED_BAG.get(), 20), List.of());
        other.addIngredient(new ItemStack(Items.SUGAR), 4);
        other.addIngredient(new ItemStack(Items.GLOW_BERRIES), 4);
        // choose selects the saved recipe for that player. The next mix is then expected to run
        // both of its steps in one call and return 2.
        other.choose(key, player.getUUID());
        helper.assertTrue(com.obnerel.streettrade.mix.MixingTableBlock.mix(level, other, player)
                        == 2, "the recipe: both steps");
        // isSameItemSameComponents compares item and components but not count, so it checks the
        // variety. The count of 20 was checked on the first table.
        helper.assertTrue(net.minecraft.world.item.ItemStack.isSameItemSameComponents(first, other.ware()),
                "the same variety, the same stack");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void mixOrderMattersAndSwapsTransform(GameTestHelper helper) {
        var access = helper.getLevel().registryAccess();

        // The order matters: honey then sugar and sugar then honey are two
        // different varieties.
        List<net.minecraft.resources.ResourceLocation> honeyFirst =
                com.obnerel.streettrade.mix.Mixing.chain(access,
                        List.of(mc("honeycomb"), mc("sugar")));
        // The same two ingredients as honeyFirst, in the opposite order.
        List<net.minecraft.resources.ResourceLocation> sugarFirst =
                com.obnerel.streettrade.mix.Mixing.chain(access,
                        List.of(mc("sugar"), mc("honeycomb")));
        // The test expects sugar added after honeycomb to replace calm with energetic, while sugar
        // added first leaves calm in place.
        helper.assertTrue(honeyFirst != null
                        && honeyFirst.contains(fx("energetic"))
                        && honeyFirst.contains(fx("giggly"))
                        && !honeyFirst.contains(fx("calm")),
                "sugar turns the honey's calm into energizing: " + honeyFirst);
        helper.assertTrue(sugarFirst != null
                        && sugarFirst.contains(fx("calm"))
                        && sugarFirst.contains(fx("giggly")),
                "the other way round the calm stays: " + sugarFirst);
        // Different chains must give different keys, or the two varieties would share one book
        // entry.
        helper.assertTrue(!com.obnerel.streettrade.mix.Mixing.key(
                        com.obnerel.streettrade.trade.Product.WEED, honeyFirst)
                        .equals(com.obnerel.streettrade.mix.Mixing.key(
                                com.obnerel.streettrade.trade.Product.WEED, sugarFirst)),
                "two different varieties");

        // Crack is the strongest base and the most addictive.
        helper.assertTrue(com.obnerel.streettrade.mix.Mixing.strength(access,
                        com.obnerel.streettrade.trade.Product.CRACK, List.of()) == 4
                        && com.obnerel.streettrade.mix.Mixing.addiction(access,
                        com.obnerel.streettrade.trade.Product.CRACK, List.of()) == 30,
                "crack is the strongest and most addictive base");
        helper.succeed();
    }

    // ---------------------------------------------------------- sweet spot

    @GameTest(template = "gametest_platform")
    public static void sweetSpotPaysMore(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The customer's street data is overwritten below, so the test controls the sweet-spot
        // range and the favourites.
        CitizenEntity customer = buyer(helper, 1);
        var data = com.obnerel.streettrade.people.StreetPeople.data(customer);
        // A sweet spot of 2 to 4 includes the 2 g sold below. Favs starts empty, so the first sale
        // earns no favourite bonus.
        data.putInt("SweetMin", 2);
        data.putInt("SweetMax", 4);
        data.put("Favs", new net.minecraft.nbt.ListTag());

        // 2 g of mixed ware in her sweet spot: 1,000 x 145 % x 120 %.
        List<ItemStack> spot = new java.util.ArrayList<>(List.of(
                mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "giggly", "glowing")));
        // Worked example: the base of 1,000 cents times 145 % for the mix is 1,450, and times 120
        // % for the sweet spot gives 1,740.
        long paid = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, spot);
        helper.assertTrue(paid == 1_740,
                "145 % x 120 % of her 10 $");

        // The same ware with one of her favourite effects: 1,000 x 145 % x 135 %.
        data.putInt("Appetite", 1);
        // Appetite and NextDemandAt are set again before each later sale, so the same customer
        // buys again straight away.
        data.putLong("NextDemandAt", 0L);
        var favs = new net.minecraft.nbt.ListTag();
        // glowing is one of the mix's effects. Listing it as a favourite is expected to raise the
        // second factor from 120 % to 135 %.
        favs.add(net.minecraft.nbt.StringTag.valueOf(fx("glowing").toString()));
        data.put("Favs", favs);
        List<ItemStack> fav = new java.util.ArrayList<>(List.of(
                mixed(new ItemStack(ModItems.WEED_BAG.get(), 2), "giggly", "glowing")));
        long twice = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, fav);
        helper.assertTrue(twice == 1_950,
                "her favourite: 145 % x 135 %");

        // Unmixed ware pays her full price, as before.
        data.putInt("Appetite", 1);
        data.putLong("NextDemandAt", 0L);
        // A bag without the MIX component is expected to pay the flat 1,000, with neither
        // multiplier.
        List<ItemStack> plain = new java.util.ArrayList<>(List.of(
                new ItemStack(ModItems.WEED_BAG.get(), 2)));
        long flat = com.obnerel.streettrade.customer.Customer.buyFromDealer(
                level, customer, plain);
        helper.assertTrue(flat == 1_000, "plain ware: her price as before");
        helper.succeed();
    }

}
