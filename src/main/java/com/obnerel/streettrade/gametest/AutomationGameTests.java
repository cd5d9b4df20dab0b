/*
 * Drives the mod's automatic devices, stations, shell company, order station and Cellar Lab
 * through the same capability handlers a pipe or cable would use, then checks what the block
 * entities hold afterwards. Each automatic device is placed at AT by machine(), which also sets
 * its owner and can charge it through the energy capability. items(), pipeIn() and pipeOut() then
 * move stacks slot by slot through the block's item handler. Timed behaviour is checked with
 * succeedWhen, which re-runs its assertions every tick until they pass or the timeout ends, or
 * with runAfterDelay where something must stay unchanged. Tests that lower a config value share it
 * through borrow(), whose reference count restores the default only after the last borrower
 * releases it.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.automation.AutoCore;
import com.obnerel.streettrade.automation.AutoMachine;
import com.obnerel.streettrade.automation.AutoScaleBlockEntity;
import com.obnerel.streettrade.automation.AutoView;
import com.obnerel.streettrade.automation.GrowCabinetBlockEntity;
import com.obnerel.streettrade.automation.HydraulicPressBlockEntity;
import com.obnerel.streettrade.automation.MixingMachineBlockEntity;
import com.obnerel.streettrade.automation.OrderStationBlockEntity;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.cellar.CellarLabBlockEntity;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.dispatch.DispatchBoxBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.laundering.ShellCompanyBlockEntity;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.mix.MixBook;
import com.obnerel.streettrade.mix.MixData;
import com.obnerel.streettrade.mix.MixIngredient;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.packing.PackSize;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlockEntity;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.supplier.TerminalAccounts;
import com.obnerel.streettrade.supplier.TerminalTrade;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * End-to-end tests of the automatic devices and the pipes that feed them.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public class AutomationGameTests {

    /**
     * With template prefixing turned off by the class annotation, every test loads the structure
     * named exactly by this string; AT and the other positions below are relative to that
     * structure's origin.
     */
    private static final String PLATFORM = "gametest_platform";

    /** The device under test. */
    private static final BlockPos AT = new BlockPos(2, 1, 2);

    /** Places an automatic device, hands it to its owner and fills it with power. */
    private static <T extends AutoMachine> T machine(GameTestHelper helper, Block block,
                                                     UUID owner, int energy) {
        // UPDATE_ALL both notifies neighbours and sends the change to clients, so the new block
        // entity exists and its capabilities can be queried on the very next line. Any block
        // already at AT is replaced, which lets one test reuse AT for several devices in turn.
        helper.getLevel().setBlock(helper.absolutePos(AT), block.defaultBlockState(), Block.UPDATE_ALL);
        // The pattern match both checks the type and binds the entity, so a block without an
        // AutoMachine entity fails the test here with a readable message instead of a later null
        // or cast error.
        if (!(helper.getBlockEntity(AT) instanceof AutoMachine machine)) {
            throw new GameTestAssertException("no automatic device: " + block);
        }

        // The owner is set on the shared core; a dispatch box keeps an owner of its own as well,
        // so both get the same id.
        machine.core().setOwner(owner);
        if (machine instanceof DispatchBoxBlockEntity box) {
            box.setOwner(owner);
        }
        // Energy is pushed through the public energy capability at AT rather than straight into
        // the core, so the charge goes the way a cable would deliver it; with zero the device
        // stays uncharged, which the no-power tests rely on.
        if (energy > 0) {
            energy(helper).receiveEnergy(energy, false);
        }
        // Unchecked cast: T is whatever type the caller assigns the result to, so a caller
        // expecting the wrong entity type gets a ClassCastException at its own assignment, not
        // here.
        return (T) machine;
    }

    /** The item handler a pipe would see at the position. */
    private static IItemHandler items(GameTestHelper helper, BlockPos pos) {
        // The null side asks for the handler without a face, the one view every test uses for both
        // input and output slots.
        IItemHandler handler = helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(pos), null);
        // Failing here gives a readable message where a later call on null would only throw a
        // NullPointerException.
        if (handler == null) {
            throw new GameTestAssertException("no item handler at " + pos);
        }
        return handler;
    }

    /**
     * Looks only at AT; code that powers a device placed elsewhere queries the capability itself,
     * as the pipe-line test does.
     */
    private static IEnergyStorage energy(GameTestHelper helper) {
        IEnergyStorage storage = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(AT), null);
        if (storage == null) {
            throw new GameTestAssertException("no energy storage");
        }

        return storage;
    }

    /** Pipes everything into the machine and returns what does not fit. */
    private static ItemStack pipeIn(IItemHandler handler, ItemStack stack) {
        // insertItem returns what the slot could not take, and that remainder is carried to the
        // next slot. Example: if slot 0 takes 6 of 10 and slot 1 the other 4, the loop stops
        // before slot 2 with an empty rest.
        ItemStack rest = stack;
        // The simulate flag is false, so every accepted item really moves; a stack nobody accepts
        // comes back with its full count, which callers test with isEmpty or getCount.
        for (int slot = 0; slot < handler.getSlots() && !rest.isEmpty(); slot++) {
            rest = handler.insertItem(slot, rest, false);
        }

        return rest;
    }

    /** Pipes one kind out and counts what came out. */
    private static int pipeOut(IItemHandler handler, Item item) {
        // Only slots whose current stack matches the item are drained, up to 64 each; other kinds
        // are left where they are.
        int taken = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (handler.getStackInSlot(slot).is(item)) {
                taken += handler.extractItem(slot, 64, false).getCount();
            }
        }

        return taken;
    }

    /**
     * Reads the core's output list directly instead of through the handler, so it counts ware the
     * pipe has not taken yet; called after pipeOut on the same item it reports what is left, not
     * what was made.
     */
    private static int inOutput(AutoMachine machine, Item item) {
        int count = 0;
        for (ItemStack stack : machine.core().output()) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }

        return count;
    }

    /** How many running tests currently borrow each config value. */
    private static final Map<Object, Integer> BORROWED = new HashMap<>();

    /**
     * Sets a config value for the tests that need it, shared among them; the default comes
     * back when the last of them is done.
     */
    private static synchronized Runnable borrow(ModConfigSpec.IntValue value, int now) {
        // The key is the config value object itself; merge adds one per borrower, so two
        // overlapping tests give a count of 2 for the same value.
        BORROWED.merge(value, 1, Integer::sum);
        // The value is set on every borrow, also while another test already holds it; every
        // borrower here asks for the same number, so the repeated set changes nothing.
        value.set(now);
        // A one-element array so the lambda can flip the flag; only the first call of the returned
        // Runnable counts down, which matters because callers run it inside succeedWhen bodies.
        boolean[] given = {false};
        return () -> {
            // Locks the same monitor as the synchronized static borrow method, so a release and a
            // borrow of the same value never interleave.
            synchronized (AutomationGameTests.class) {
                if (given[0]) {
                    return;
                }

                given[0] = true;
                // Example: two tests borrow, count 2; the first release leaves 1 and keeps the
                // lowered value; the second leaves 0, removes the entry and resets the value to
                // its default.
                if (BORROWED.merge(value, -1, Integer::sum) <= 0) {
                    BORROWED.remove(value);
                    value.set(value.getDefault());
                }
            }
        };
    }

    /** Loose weed and bags come in by pipe, the packed bags leave the same way. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void autoScaleBagsWhatThePipeBrings(GameTestHelper helper) {
        // 10000 FE; the power-free test below uses the same setup with zero to show the
        // difference.
        AutoMachine scale = machine(helper, ModBlocks.AUTO_SCALE.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);

        // Eight handler slots, matching the eight screen fields the message names.
        helper.assertTrue(handler.getSlots() == 8,
                "three inputs, five outputs - eight fields on the screen: " + handler.getSlots());
        // Ten weighed weed and ten empty bags are what the final assertion expects to become
        // exactly ten weed bags.
        helper.assertTrue(pipeIn(handler, new ItemStack(Product.WEED.weighedItem(), 10)).isEmpty(),
                "loose weed goes in");
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.EMPTY_BAG.get(), 10)).isEmpty(),
                "bags go in");
        // The rest must be non-empty: no slot, input or output, takes dirt.
        helper.assertTrue(!pipeIn(handler, new ItemStack(Items.DIRT)).isEmpty(),
                "dirt does not");
        // Slot 0 holds weed that was just piped in; extracting from it returns empty, so input
        // slots cannot be drained from outside.
        helper.assertTrue(handler.extractItem(0, 64, false).isEmpty(),
                "inputs never come out of a pipe");

        // Counted first in the core output, then drained through the handler; the order matters
        // because pipeOut empties what inOutput counts, so the first check must see all ten before
        // the second takes them.
        helper.succeedWhen(() -> {
            helper.assertTrue(inOutput(scale, ModItems.WEED_BAG.get()) == 10, "ten bags packed");
            // pipeOut takes up to 64 per matching slot, so all ten bags leave in one call even if
            // they sit in several output slots.
            helper.assertTrue(pipeOut(handler, ModItems.WEED_BAG.get()) == 10, "and out through the pipe");
        });
    }

    /** No power, no packing; FE only goes in, never out. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void autoDevicesStandStillWithoutPower(GameTestHelper helper) {
        // Zero energy: machine() skips the charge entirely, so the store starts empty.
        AutoMachine scale = machine(helper, ModBlocks.AUTO_SCALE.get(), UUID.randomUUID(), 0);
        IItemHandler handler = items(helper, AT);
        pipeIn(handler, new ItemStack(Product.WEED.weighedItem(), 10));
        pipeIn(handler, new ItemStack(ModItems.EMPTY_BAG.get(), 10));

        IEnergyStorage storage = energy(helper);
        // Three checks in one: the store accepts, says it cannot give, and a real extraction of
        // 100 yields 0.
        helper.assertTrue(storage.canReceive() && !storage.canExtract()
                        && storage.extractEnergy(100, false) == 0,
                "FE only goes in");

        // A fixed 100-tick wait instead of succeedWhen, because the claim is that nothing happens;
        // succeedWhen would pass on the very first tick.
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(scale.core().output().stream().allMatch(ItemStack::isEmpty),
                    "nothing packed without power");

            // AutoView is built fresh from the entity and level, and its status is asked for the
            // current game time.
            AutoView view = new AutoView(scale, helper.getLevel());
            helper.assertTrue(view.status(helper.getLevel().getGameTime()) == MachineStatus.NO_POWER,
                    "the screen says so");

            // receiveEnergy returns the amount accepted; the store has been empty all along, so
            // the oversize offer of 1,000,000 is expected to be clipped to exactly the capacity.
            helper.assertTrue(storage.receiveEnergy(1_000_000, false) == storage.getMaxEnergyStored(),
                    "fills up to its capacity");
            helper.succeed();
        });
    }

    /** The Shaker Sieve sifts dried buds to kief that keeps their grade. */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void shakerSieveSiftsBudsToKief(GameTestHelper helper) {
        AutoMachine sieve = machine(helper, ModBlocks.SHAKER_SIEVE.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);

        // Grade 1 is set on the input so the output check can tell a kept grade from a default
        // one.
        ItemStack buds = Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 8), 1);
        helper.assertTrue(pipeIn(handler, buds).isEmpty(), "dried buds go in");

        helper.succeedWhen(() -> {
            int kief = 0;
            for (ItemStack stack : sieve.core().output()) {
                if (stack.is(ModItems.KIEF.get())) {
                    // Every kief stack found is checked, not only the first, so a single stack
                    // with another grade fails the test.
                    helper.assertTrue(Grade.of(stack) == 1, "the kief keeps the grade");
                    kief += stack.getCount();
                }
            }

            // Only that some kief appeared; the amount per bud is left to the machine.
            helper.assertTrue(kief > 0, "kief comes out");
        });
    }

    /** Fresh buds give seeds of their strain and no kief. */
    @GameTest(template = PLATFORM, timeoutTicks = 400)
    public static void shakerSieveShakesSeedsOutOfFreshBuds(GameTestHelper helper) {
        // Ten times the charge of the dried-bud test, as this one may wait up to 400 ticks for two
        // full yields.
        AutoMachine sieve = machine(helper, ModBlocks.SHAKER_SIEVE.get(), UUID.randomUUID(), 100000);
        IItemHandler handler = items(helper, AT);

        // Buds per seed is read from the sieve class, so the input stays exactly two seeds' worth
        // whatever that number is. Example: with 5 per seed, 10 buds go in and 2 seeds are
        // expected.
        int per = SieveBlockEntity.budsPerSeed();
        // Strain 3 wraps grade 1, so the output must drop the grade but keep the strain.
        ItemStack buds = Strain.with(Grade.with(
                new ItemStack(ModItems.WEED_BUD.get(), 2 * per), 1), 3);
        helper.assertTrue(pipeIn(handler, buds).isEmpty(), "fresh buds go in by pipe");

        helper.succeedWhen(() -> {
            int seeds = 0;
            for (ItemStack stack : sieve.core().output()) {
                if (stack.is(ModItems.WEED_SEED.get())) {
                    helper.assertTrue(Strain.of(stack) == 3 && Grade.of(stack) == 0,
                            "seeds of the strain, without a grade");
                    seeds += stack.getCount();
                }
            }

            // Kief must be zero too, which tells the fresh-bud path apart from the dried-bud path
            // tested above.
            helper.assertTrue(seeds == 2 && inOutput(sieve, ModItems.KIEF.get()) == 0,
                    "two seeds, no kief, got " + seeds);
        });
    }

    /** The Hydraulic Press is fed by pipe: kief in, hash out. */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void hydraulicPressMakesHash(GameTestHelper helper) {
        // Lowered for this test; restored once it is done.
        Runnable done = borrow(Config.HYDRAULIC_PRESS_PERCENT, 1);
        // Also released when the 300-tick timeout comes, in case the hash never appears.
        helper.runAfterDelay(300, done);

        // Placed after the borrow, so the press never runs a round with the default percentage.
        AutoMachine press = machine(helper, ModBlocks.HYDRAULIC_PRESS.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);

        // Eight kief go in by pipe; the test only asks for some hash, not a fixed amount.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.KIEF.get(), 8)).isEmpty(),
                "kief goes in");
        helper.succeedWhen(() -> {
            helper.assertTrue(inOutput(press, ModItems.HASH.get()) > 0, "hash comes out");
            // Released once the assertion passes, or at the timeout; the flag inside borrow keeps
            // a repeated call harmless.
            done.run();
        });
    }

    /** The tablet machine presses powder and binder into pills. */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void tabletMachinePressesPills(GameTestHelper helper) {
        // Powered and owned by a random id, like the other single-device tests.
        AutoMachine tablets = machine(helper, ModBlocks.TABLET_MACHINE.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);

        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.PILL_POWDER.get(), 8)).isEmpty(), "powder goes in");
        // Only partial acceptance is required: fewer than 2 left means at least one binder went
        // in.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.PILL_BINDER.get(), 2)).getCount() < 2,
                "binder goes in");

        // Only that pills appear; the ratio of powder and binder to pills is not checked.
        helper.succeedWhen(() -> helper.assertTrue(inOutput(tablets, ModItems.PILL.get()) > 0, "pills come out"));
    }

    /**
     * The Mixing Machine mixes only recipes its owner found: without one nothing goes in,
     * the machine discovers nothing.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 400)
    public static void mixingMachineOnlyMixesTheOwnersRecipes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // The same owner id is used for the book entry below, which is what ties the recipe to
        // this machine.
        MixingMachineBlockEntity plain = machine(helper, ModBlocks.MIXING_MACHINE.get(), owner, 10000);
        IItemHandler handler = items(helper, AT);

        ItemStack bags = new ItemStack(ModItems.WEED_BAG.get(), 4);
        // Both inserts must leave a rest: with no recipe chosen neither the ware nor the
        // ingredient is taken.
        helper.assertTrue(!pipeIn(handler, bags.copy()).isEmpty() && !pipeIn(handler,
                new ItemStack(Items.SUGAR, 8)).isEmpty(),
                "without a recipe nothing goes in: the machine discovers nothing");

        // MixIngredient.of returns an Optional; an empty one fails the test with a clear message
        // instead of a NoSuchElementException.
        MixIngredient sugar = MixIngredient.of(level, Items.SUGAR)
                .orElseThrow(() -> new GameTestAssertException("sugar mixes"));
        List<ResourceLocation> chain = List.of(BuiltInRegistries.ITEM.getKey(Items.SUGAR));
        // The key is built the way a real mix produces it: one step adding sugar to an empty
        // chain, applied to weed.
        String key = Mixing.key(Product.WEED, Mixing.step(List.of(), sugar));
        // Records the recipe in the level's book under this owner, with its ingredient chain.
        MixBook.get(level).made(owner, key, chain, null);
        // Cycles to the owner's next known recipe; with a single entry in the book it must land on
        // that one, and mode() is expected to become 1.
        plain.nextRecipe(level);
        // The machine cycles through the book's own recipes.
        helper.assertTrue(key.equals(plain.recipe()) && plain.mode() == 1,
                "the button picks the book's recipe");

        // Copies are piped, so the original bags stack stays reusable; these are the same four
        // bags that were refused before the recipe existed.
        helper.assertTrue(pipeIn(handler, bags.copy()).isEmpty(), "the ware goes in");
        helper.assertTrue(pipeIn(handler, new ItemStack(Items.SUGAR, 8)).isEmpty(), "the sugar goes in");
        // The recipe lists its ingredients: anything else waits outside.
        helper.assertTrue(!pipeIn(handler, new ItemStack(Items.GLOWSTONE_DUST, 1)).isEmpty(),
                "not what the recipe lacks");

        helper.succeedWhen(() -> {
            int mixed = 0;
            for (ItemStack stack : plain.core().output()) {
                if (stack.is(ModItems.WEED_BAG.get())) {
                    helper.assertTrue(stack.has(ModComponents.MIX.get()), "the bags carry the variety");
                    mixed += stack.getCount();
                }
            }

            helper.assertTrue(mixed == 4, "four bags mixed: " + mixed);
        });
    }

    /** The owner rule: whoever sets an automatic device down owns it. */
    @GameTest(template = PLATFORM)
    public static void autoDevicesBelongToWhoeverSetsThem(GameTestHelper helper) {
        // Two fresh players from the sibling test class; two distinct ids are all this test needs.
        ServerPlayer boss = StreetTradeGameTests.freshPlayer(helper, "boss");
        ServerPlayer stranger = StreetTradeGameTests.freshPlayer(helper, "stranger");

        // Placed directly, not through machine(), so no owner is set and no energy given.
        helper.getLevel().setBlock(helper.absolutePos(AT), ModBlocks.AUTO_SCALE.get().defaultBlockState(), Block.UPDATE_ALL);
        AutoMachine scale = (AutoMachine) helper.getBlockEntity(AT);
        // With no owner the device is not ready, whatever it holds.
        helper.assertTrue(scale.core().owner() == null && !scale.ready(helper.getLevel()),
                "without an owner it waits");

        // claim makes the given player the owner, as the next assertion checks.
        AutoView.claim(scale, boss);
        helper.assertTrue(boss.getUUID().equals(scale.core().owner()), "set by the boss: his");

        // A stranger gets nothing out of it.
        AutoView view = new AutoView(scale, helper.getLevel());
        // Slot 0 is empty here anyway; the check is that a player who is not the owner gets an
        // empty stack back.
        helper.assertTrue(view.take(0, stranger).isEmpty(), "a stranger takes nothing");
        helper.succeed();
    }

    /**
     * The Cellar Lab takes its crates through its parts: a vat takes the coca, a casing the
     * precursor, each crate only in its slot. A broken lab takes nothing.
     */
    @GameTest(template = PLATFORM)
    public static void cellarLabTakesCratesThroughItsParts(GameTestHelper helper) {
        // The controller sits one block north of AT; the shell is built around it facing north.
        BlockPos controller = new BlockPos(2, 1, 1);
        CellarLabBlockEntity lab = StreetTradeGameTests.buildCellarLab(helper, controller, Direction.NORTH);
        helper.assertTrue(lab.formed(), "built");

        // Find a vat and a casing in the shell.
        BlockPos vat = null;
        BlockPos casing = null;
        // Scans a 5 by 5 area on the controller's layer and the one above, keeping the first vat
        // and the first casing it meets; the search assumes the shell lies within two blocks of
        // the controller.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos pos = controller.offset(dx, dy, dz);
                    BlockState state = helper.getBlockState(pos);
                    // The null checks keep the first match, so later vats or casings in the scan
                    // do not overwrite it.
                    if (vat == null && state.is(ModBlocks.CELLAR_LAB_VAT.get())) {
                        vat = pos;
                    }
                    if (casing == null && state.is(ModBlocks.CELLAR_LAB_CASING.get())) {
                        casing = pos;
                    }
                }
            }
        }

        helper.assertTrue(vat != null && casing != null, "vat and casing found");

        IItemHandler viaVat = items(helper, vat);
        IItemHandler viaCasing = items(helper, casing);

        // Several parts, one lab: what goes into a part lands in the controller.
        helper.assertTrue(viaVat.insertItem(0, new ItemStack(ModItems.COCA_CRATE.get(), 3), false).isEmpty(),
                "coca through a vat");
        // Slot 1 through the casing: different parts expose the same slots, and both inserts land
        // in the one controller's counts.
        helper.assertTrue(viaCasing.insertItem(1, new ItemStack(ModItems.PRECURSOR_CRATE.get(), 2), false).isEmpty(),
                "precursor through the casing");
        // The crate slot takes only its crate.
        helper.assertTrue(!viaCasing.insertItem(2, new ItemStack(ModItems.COCA_CRATE.get()), false).isEmpty(),
                "each crate its slot");
        // Counts read from the controller itself: 3 coca and 2 precursor crates, so both parts
        // forwarded to the same lab.
        helper.assertTrue(lab.coca() == 3 && lab.precursor() == 2,
                "in the lab: " + lab.coca() + "/" + lab.precursor());

        // Crates never come out, and the output is still empty.
        helper.assertTrue(viaVat.extractItem(0, 64, false).isEmpty()
                && viaVat.extractItem(3, 64, false).isEmpty(), "crates never come out, the output is empty");

        // Removing one casing breaks the shell; checkStructure is then called by hand, so formed()
        // is updated at once instead of on a later check.
        helper.getLevel().setBlock(helper.absolutePos(casing), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        lab.checkStructure(helper.getLevel());
        // The insert goes through the controller's own handler, which must refuse once the lab is
        // no longer formed.
        helper.assertTrue(!lab.formed() && !items(helper, controller)
                        .insertItem(0, new ItemStack(ModItems.COCA_CRATE.get()), false).isEmpty(),
                "a broken lab takes nothing");
        helper.succeed();
    }

    /** The shell company takes dirty notes from a pipe, and nothing else. */
    @GameTest(template = PLATFORM)
    public static void shellCompanyTakesDirtyNotesFromPipes(GameTestHelper helper) {
        // Built at AT by the sibling test class with a random owner.
        ShellCompanyBlockEntity company = StreetTradeGameTests.shellCompany(helper, AT, UUID.randomUUID());
        IItemHandler handler = items(helper, AT);

        // Clean notes are refused.
        for (ItemStack clean : MoneyAPI.cash(50_000L)) {
            // Every clean note stack comes back with its full count, so none of it was taken.
            helper.assertTrue(handler.insertItem(0, clean, false).getCount() == clean.getCount(),
                    "clean notes stay out");
        }

        // Sums the value actually taken: each stack's value minus the value of whatever came back.
        // Example: a stack worth 50,000 with 20,000 returned adds 30,000.
        long sent = 0;
        // 100,000 cents, shown in the message as 1,000 $.
        for (ItemStack dirty : MoneyAPI.dirtyCash(100_000L)) {
            ItemStack rest = handler.insertItem(0, dirty, false);
            sent += MoneyAPI.cashValue(dirty) - (rest.isEmpty() ? 0 : MoneyAPI.cashValue(rest));
        }

        // Both the sum sent and the till must reach the full amount, so every dirty stack was
        // taken in full.
        helper.assertTrue(sent == 100_000 && company.till() == 100_000,
                "the till holds 1,000 $: " + company.till());
        // Slot 0 gives nothing back: the till cannot be drained through the handler.
        helper.assertTrue(handler.extractItem(0, 64, false).isEmpty(), "nothing comes out");
        helper.succeed();
    }

    /**
     * Set to bricks, the auto scale cuts its pile into one brick and puts the loose rest out;
     * everything it puts out is cut ware.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void autoScaleCutsItsPileIntoABrick(GameTestHelper helper) {
        AutoScaleBlockEntity scale = machine(helper, ModBlocks.AUTO_SCALE.get(), UUID.randomUUID(), 100000);
        // At most ten presses are tried, so the loop ends even if BRICK is never reached; the next
        // assertion then fails with a clear message.
        for (int i = 0; i < 10 && scale.size() != PackSize.BRICK; i++) {
            scale.cycleSize();
        }
        helper.assertTrue(scale.size() == PackSize.BRICK, "the scale packs bricks");

        IItemHandler handler = items(helper, AT);
        // One cutting agent, four bags and 64 weighed weed all arrive before the first round is
        // checked.
        pipeIn(handler, new ItemStack(ModItems.CUTTING_AGENT.get(), 1));
        pipeIn(handler, new ItemStack(ModItems.EMPTY_BAG.get(), 4));
        // The pile size is checked right after this last insert, before any round has had a tick
        // to run.
        pipeIn(handler, new ItemStack(Product.WEED.weighedItem(), 64));

        // The pile stays below a brick, leaving room for the cut.
        helper.assertTrue(scale.buds() < PackSize.BRICK.grams(),
                "the pile stays below a brick, room for the cut: " + scale.buds());

        // The brick item is looked up from the product and pack size, the pair that names it.
        Item brick = Product.WEED.packItem(PackSize.BRICK);
        helper.succeedWhen(() -> {
            // Exactly one brick, not more, although 64 weed and four bags were offered.
            helper.assertTrue(inOutput(scale, brick) == 1, "one brick packed with the cut");
            // Every output stack, brick or loose rest, must be marked as cut ware.
            for (ItemStack stack : scale.core().output()) {
                helper.assertTrue(Brand.isCut(stack),
                        "all of it cut ware: " + stack);
            }
            // Both the loose pile and the agent counter are zero, so nothing cut is left inside to
            // mix with the fresh input that follows.
            helper.assertTrue(scale.buds() == 0 && scale.agents() == 0,
                    "the loose rest came out, the agent is used");

            // Uncut weed goes in again afterwards.
            helper.assertTrue(pipeIn(handler, new ItemStack(Product.WEED.weighedItem(), 8)).isEmpty(),
                    "fresh uncut weed goes in again");
        });
    }

    /**
     * With a recipe that does not fit its ware the Mixing Machine waits: no round, no FE
     * used, and the screen says why.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void mixingMachineWaitsWhenWareAndRecipeDoNotFit(GameTestHelper helper) {
        // One level serves the book, the ready checks and the view, so game time agrees between
        // them.
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        MixingMachineBlockEntity mixer = machine(helper, ModBlocks.MIXING_MACHINE.get(), owner, 10000);
        IItemHandler handler = items(helper, AT);

        List<ResourceLocation> chain = List.of(BuiltInRegistries.ITEM.getKey(Items.SUGAR));
        MixIngredient sugar = MixIngredient.of(level, Items.SUGAR)
                .orElseThrow(() -> new GameTestAssertException("sugar mixes"));
        // The key the sugar chain really gives, built exactly as in the earlier mixing test.
        String real = Mixing.key(Product.WEED, Mixing.step(List.of(), sugar));
        // A recipe whose chain does not give the recipe's variety.
        String stale = Product.WEED.key() + "|streettrade:gone";
        // The stale key is recorded with the same one-sugar chain, so its chain cannot produce the
        // variety its key names.
        MixBook.get(level).made(owner, real, chain, null);
        // The real recipe is recorded first; the test expects the first nextRecipe to select it
        // and the second to select the stale one.
        MixBook.get(level).made(owner, stale, chain, null);

        // Both recipes cycle through the machine.
        mixer.nextRecipe(level);
        helper.assertTrue(real.equals(mixer.recipe()), "first the real recipe");

        // Ware and sugar go in while the real recipe is selected; switching to the stale one
        // afterwards leaves them inside.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.WEED_BAG.get(), 4)).isEmpty()
                        && pipeIn(handler, new ItemStack(Items.SUGAR, 8)).isEmpty(),
                "ware and sugar go in");

        mixer.nextRecipe(level);
        helper.assertTrue(stale.equals(mixer.recipe()), "now the stale recipe");
        // ready is false although ware, ingredient and power are all present, so the refusal comes
        // from the mismatch alone.
        helper.assertTrue(!mixer.ready(level), "nothing to mix: the chain gives another variety");

        // No round either: the FE stays in the battery.
        int energy = mixer.core().energy();
        // The energy read just before must be identical 60 ticks later, so no round even started
        // and drew FE.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(mixer.core().energy() == energy && mixer.core().output().isEmpty(),
                    "no FE used, nothing made");

            AutoView view = new AutoView(mixer, level);
            // WRONG_WARE rather than NO_POWER or an empty-input status, since the machine has
            // power and ingredients.
            helper.assertTrue(view.status(level.getGameTime()) == MachineStatus.WRONG_WARE,
                    "the screen says the ware does not fit");
            helper.succeed();
        });
    }

    /**
     * The Mixing Machine takes and keeps every ingredient kind of a long chain, and its
     * screen has a field for every output stack.
     */
    @GameTest(template = PLATFORM)
    public static void mixingMachineShowsAllItHolds(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Zero energy keeps the machine from mixing, so what is piped in stays in place and
        // countable.
        MixingMachineBlockEntity mixer = machine(helper, ModBlocks.MIXING_MACHINE.get(), owner, 0);

        // A chain of six ingredients.
        Item[] six = {
                Items.SUGAR, Items.GLOWSTONE_DUST, Items.COCOA_BEANS,
                Items.SWEET_BERRIES, Items.DRIED_KELP, Items.HONEYCOMB};
        // Registry keys of the six items in order; the recipe key below is a plain string, never
        // built through Mixing.
        List<ResourceLocation> chain = new ArrayList<>();
        for (Item item : six) {
            chain.add(BuiltInRegistries.ITEM.getKey(item));
        }

        MixBook.get(level).made(owner, Product.WEED.key() + "|streettrade:six", chain, null);
        // With one recipe in the book this selects it, and the input slots then take its six
        // ingredients.
        mixer.nextRecipe(level); // adopts it
        IItemHandler handler = items(helper, AT);
        // Every kind of the chain goes in.
        for (int kind = 0; kind < 6; kind++) {
            // Two of each kind; every insert must be taken in full.
            helper.assertTrue(pipeIn(handler, new ItemStack(six[kind], 2)).isEmpty(),
                    "kind " + (kind + 1) + " goes in");
        }

        // What is not in the chain stays outside.
        helper.assertTrue(!pipeIn(handler, new ItemStack(Items.DIRT, 2)).isEmpty(),
                "what is not in the chain stays out");
        // The sixth kind is kept too.
        helper.assertTrue(mixer.count(six[5]) == 2, "the sixth kind of a long chain is kept");
        // More of a kind already inside still goes in.
        helper.assertTrue(pipeIn(handler, new ItemStack(six[0], 2)).isEmpty(), "more of a kind inside still goes in");

        // Counts only fields of kind OUTPUT and compares them with the core's number of output
        // stacks; the total must be 8 fields.
        AutoView view = new AutoView(mixer, level);
        long outputs = view.fields().stream()
                .filter(field -> field.kind() == MachineView.Kind.OUTPUT).count();
        helper.assertTrue(view.fields().size() == 8 && outputs == mixer.core().outputStacks(),
                "every output stack has its field: " + outputs + "/" + mixer.core().outputStacks());
        helper.succeed();
    }

    /** What does not fit into the output is held, and no round starts until it moves on. */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void autoDevicesKeepWhatDoesNotFit(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A large charge, so the sieve could run freely once it is unblocked.
        AutoMachine sieve = machine(helper, ModBlocks.SHAKER_SIEVE.get(), UUID.randomUUID(), 100000);
        // Fill the output with dirt, and hold kief that does not fit.
        for (int slot = 0; slot < 9; slot++) {
            // Nine stacks of 64 dirt pushed straight into the core output, the amount this test
            // treats as a full output.
            sieve.core().push(new ItemStack(Items.DIRT, 64));
        }

        // The kief goes to the held list, where output waits that did not fit, not into the output
        // itself.
        sieve.core().hold(new ItemStack(ModItems.KIEF.get(), 5));

        IItemHandler handler = items(helper, AT);
        // Dried buds, which the sieve would turn into kief as soon as a round may start.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.DRIED_WEED_BUD.get(), 8)).isEmpty(),
                "buds go in");
        // The input count is recorded so that any round that starts shows up later as a smaller
        // number.
        int buds = sieve.shownInput(0).getCount();

        // While a stack is held, no round may start.
        helper.runAfterDelay(60, () -> {
            // After 60 ticks both the input count and the single held stack must be unchanged.
            helper.assertTrue(sieve.shownInput(0).getCount() == buds && sieve.core().held().size() == 1,
                    "no round while something is held");
            helper.assertTrue(new AutoView(sieve, level).status(level.getGameTime())
                            == MachineStatus.OUTPUT_FULL,
                    "the screen says full");

            // The pipe makes room: the held stack goes into the output and the sieve works on.
            for (int slot = 0; slot < 5; slot++) {
                // The index just past the input ghosts is used as the first output slot; each call
                // takes up to 64 from it, five calls in all, to free room for the held kief.
                handler.extractItem(sieve.inputGhosts().size(), 64, false);
            }

            // A nested succeedWhen: it starts only after the delay and then waits for the held
            // list to empty and for new kief beyond the held 5.
            helper.succeedWhen(() -> {
                // More than 5 kief shows both that the held 5 moved in and that at least one new
                // round ran afterwards.
                helper.assertTrue(sieve.core().held().isEmpty()
                                && inOutput(sieve, ModItems.KIEF.get()) > 5,
                        "the held kief went into the output and the sieve works on");

                // Nothing was spilled: no items lie around the machine.
                helper.assertTrue(level.getEntitiesOfClass(ItemEntity.class,
                                new AABB(helper.absolutePos(AT)).inflate(4.0)).isEmpty(),
                        "nothing lies around");
            });
        });
    }

    /**
     * A casing remembers its controller once found; with the controller gone it has no
     * handler at all.
     */
    @GameTest(template = PLATFORM)
    public static void cellarLabPartsForgetABrokenController(GameTestHelper helper) {
        // Same controller position and facing as the crate test, so the shell has the same shape.
        BlockPos controller = new BlockPos(2, 1, 1);
        CellarLabBlockEntity lab = StreetTradeGameTests.buildCellarLab(helper, controller, Direction.NORTH);
        helper.assertTrue(lab.formed(), "built");

        // Find a casing on the upper layer.
        BlockPos casing = null;
        // The extra casing == null condition in both loops ends the search at the first casing on
        // the upper layer.
        for (int dx = -2; dx <= 2 && casing == null; dx++) {
            for (int dz = -2; dz <= 2 && casing == null; dz++) {
                // Only dy = 1 is checked, the layer above the controller.
                BlockPos pos = controller.offset(dx, 1, dz);
                if (helper.getBlockState(pos).is(ModBlocks.CELLAR_LAB_CASING.get())) {
                    casing = pos;
                }
            }
        }

        helper.assertTrue(casing != null, "a casing on top");
        BlockPos part = casing;

        // The casing finds its controller ...
        helper.assertTrue(items(helper, part).insertItem(0, new ItemStack(ModItems.COCA_CRATE.get()), false).isEmpty(),
                "found once");
        // ... and the second time uses what it remembers.
        helper.assertTrue(items(helper, part).insertItem(0, new ItemStack(ModItems.COCA_CRATE.get()), false).isEmpty()
                        && lab.coca() == 2,
                "and again from what it remembers");

        // The controller itself is removed this time, not a shell part, so the casing loses the
        // lab it remembered.
        helper.getLevel().setBlock(helper.absolutePos(controller),
                Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The capability is queried directly, not through items(), which would throw on null; here
        // null is the expected answer.
        helper.assertTrue(helper.getLevel().getCapability(
                        Capabilities.ItemHandler.BLOCK, helper.absolutePos(part), null) == null,
                "without the controller the casing has no handler");
        helper.succeed();
    }

    /** The supplier entry for plain weed seeds. */
    private static TerminalTrade.Entry seedEntry() {
        // Picks the first seeds-supplier entry selling plain weed seed with strain 0; orElseThrow
        // fails every order-station test at once if the catalogue lacks it. The returned entry is
        // later compared by reference.
        return TerminalTrade.entries().stream()
                .filter(entry -> entry.type() == SupplierType.SEEDS
                        && entry.offer().item().get() == ModItems.WEED_SEED.get()
                        && entry.offer().strain() == 0)
                .findFirst().orElseThrow();
    }

    /**
     * The grow cabinet sows its trays from piped substrate and spores, fruits twice from one
     * sowing and sends the mushrooms out by pipe.
     */
    @GameTest(template = PLATFORM)
    public static void growCabinetGrowsMushroomsFromPipes(GameTestHelper helper) {
        // Powered, so energy never holds back the grow calls below.
        AutoMachine cabinet = machine(helper, ModBlocks.GROW_CABINET.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);
        // Two substrate and two syringes, matching the two trays the next assertions expect.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.GROW_SUBSTRATE.get(), 2)).isEmpty(),
                "substrate goes in");
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.SPORE_SYRINGE.get(), 2)).isEmpty(),
                "syringes go in");
        helper.assertTrue(!pipeIn(handler, new ItemStack(Items.DIRT)).isEmpty(),
                "dirt does not");

        ServerLevel level = helper.getLevel();
        // The trays are sown.
        GrowCabinetBlockEntity grower = (GrowCabinetBlockEntity) cabinet;
        // grow is called by hand with an explicit time instead of waiting for ticks; at time 0 it
        // sows, using up both inputs.
        grower.grow(level, 0);
        // Mode 2 is read as two trays sown, as the message states.
        helper.assertTrue(grower.substrate() == 0 && grower.spores() == 0 && grower.mode() == 2,
                "two trays sown");

        // Mature: two trays of three to five mushrooms, top quality in the dark.
        long sowed = 2 * (long) Config.GROW_CABINET_STAGE_TICKS.get();
        // Twice the configured stage ticks is passed as the time of maturity; the same value is
        // passed again for the second flush, so that call's time does not advance.
        grower.grow(level, sowed);
        int first = inOutput(cabinet, ModItems.FRESH_MUSHROOM.get());
        // Two trays of three to five each gives a range of 6 to 10.
        helper.assertTrue(first >= 6 && first <= 10, "two trays, three to five each: " + first);
        // Empty stacks are filtered out first, so only real mushrooms are checked for grade 3.
        helper.assertTrue(cabinet.core().output().stream()
                        .filter(stack -> !stack.isEmpty()).allMatch(stack -> Grade.of(stack) == 3),
                "dark inside: top quality");

        // The second flush of the same sowing.
        helper.assertTrue(grower.mode() == 2, "the second flush grows from the same substrate");
        // The second flush comes from the same sowing, without new substrate or syringes.
        grower.grow(level, sowed);
        // Mode 0 after the second flush, and more mushrooms in the output than after the first.
        helper.assertTrue(grower.mode() == 0 && inOutput(cabinet, ModItems.FRESH_MUSHROOM.get()) > first,
                "then the trays are empty");

        // Drains all fresh mushrooms through the handler; the total exceeds the first flush
        // because both flushes sit in the output.
        helper.assertTrue(pipeOut(handler, ModItems.FRESH_MUSHROOM.get()) > first,
                "and the mushrooms leave through the pipe");
        helper.succeed();
    }

    /**
     * The order station buys its daily amount from the owner's bank account while he is
     * away, and the ware arrives in its output after the delivery time.
     */
    @GameTest(template = PLATFORM)
    public static void orderStationKeepsItsStockFromTheBankAccount(GameTestHelper helper) {
        // The level's server is passed to every MoneyAPI call.
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // A player account keyed by the owner id alone; that player never joins, which is the away
        // case.
        AccountId account = AccountId.ofPlayer(owner);
        // 10,000 cents, the 100 $ of the message.
        helper.assertTrue(MoneyAPI.deposit(level.getServer(), account, 10_000L).success(),
                "100 $ on his account");

        // Assigned straight to the concrete station type, which the generic machine() allows.
        OrderStationBlockEntity station =
                machine(helper, ModBlocks.ORDER_STATION.get(), owner, 10000);
        // Used only for the refused insert and the final extraction.
        IItemHandler handler = items(helper, AT);

        // The station orders; nothing goes in by pipe.
        helper.assertTrue(pipeIn(handler, new ItemStack(
                ModItems.WEED_SEED.get())).getCount() == 1, "nothing goes in");

        TerminalTrade.Entry entry = seedEntry();
        // select takes the entry's index in the terminal list.
        station.select(TerminalTrade.entries().indexOf(entry));
        station.setDaily(8);
        // entry() is compared with == to the looked-up entry, so the index maps back to the same
        // object.
        helper.assertTrue(station.daily() == 8 && station.entry() == entry, "at most eight weed seeds a day");

        // Game time is read before ordering, since the delivery checks below count from it.
        long now = level.getGameTime();
        // The owner is offline throughout, so the order is placed with no player present.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.ORDERED,
                "ordered while he is away");
        // 10,000 minus 5,600 means 4,400 cents were paid, for the four seeds that later arrive,
        // although the daily setting is eight.
        helper.assertTrue(MoneyAPI.balance(level.getServer(), account) == 5_600L,
                "four a day for a stranger, paid from the account: " + MoneyAPI.balance(level.getServer(), account));
        // One delivery underway, whatever number of seeds it carries.
        helper.assertTrue(station.underway() == 1, "on its way");
        // The daily limit holds.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.LIMIT
                && station.runningStatus(level) == MachineStatus.BLOCKED,
                "then the daily limit, and the screen says so");

        // The ware lands in the station's output once the delivery time has passed.
        long delivery = Config.TERMINAL_DELIVERY_TICKS.get();
        // One tick before the due time nothing lands; at exactly now plus the delivery ticks the
        // ware arrives.
        station.deliver(now + delivery - 1);
        helper.assertTrue(inOutput(station, ModItems.WEED_SEED.get()) == 0, "not before the delivery time");
        // deliver takes an explicit time, so the test needs no real waiting.
        station.deliver(now + delivery);
        // underway drops to 0, and four seeds come out by pipe, matching what was paid for, not
        // the daily eight.
        helper.assertTrue(station.underway() == 0
                        && pipeOut(handler, ModItems.WEED_SEED.get()) == 4,
                "then out through the pipe");
        helper.succeed();
    }

    /** At zero daily nothing is ordered; an empty account buys nothing. */
    @GameTest(template = PLATFORM)
    public static void orderStationWithoutMoneyOrdersNothing(GameTestHelper helper) {
        // No deposit is made, so the owner's account holds nothing.
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        OrderStationBlockEntity station =
                machine(helper, ModBlocks.ORDER_STATION.get(), owner, 10000);
        // Same entry lookup as the previous test.
        station.select(TerminalTrade.entries().indexOf(seedEntry()));

        station.setDaily(0);
        // A daily amount of 0 returns NONE with nothing underway: no purchase is attempted at all.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.NONE
                && station.underway() == 0, "off orders nothing");

        // Sixteen a day on an empty account is no order.
        station.setDaily(16);
        // With a nonzero daily amount but no money the result is NO_CASH, nothing is underway and
        // the status is NO_FUNDS.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.NO_CASH
                        && station.underway() == 0
                        && station.runningStatus(level) == MachineStatus.NO_FUNDS,
                "an empty account buys nothing");

        // The daily amount is carried in the machine mode.
        helper.assertTrue(OrderStationBlockEntity.dailyOf(station.mode()) == 16,
                "the screen number carries the daily amount");
        helper.succeed();
    }

    /**
     * Devices without mix memory refuse mixed ware by pipe, through the screen, by hand, in
     * the shaker sieve and in the hand sieve. Plain ware still goes in.
     */
    @GameTest(template = PLATFORM)
    public static void devicesWithoutMixMemoryRefuseMixedWare(GameTestHelper helper) {
        // The level is needed both for the view and for the hand click.
        ServerLevel level = helper.getLevel();
        // A MixData with one made-up effect id and a name; a stack carrying it counts as mixed, as
        // the assertion below confirms.
        MixData data = new MixData(
                List.of(ResourceLocation.fromNamespaceAndPath(
                        "streettrade", "test_effect")), "Test");
        // Grade 1 fresh mushrooms, which the dehydrator takes when plain, as checked later.
        ItemStack mushrooms = Grade.with(new ItemStack(ModItems.FRESH_MUSHROOM.get(), 3), 1);
        // The mixed copy differs from the plain stack only by the mix component.
        ItemStack mixedMushrooms = mushrooms.copy();
        mixedMushrooms.set(ModComponents.MIX.get(), data);
        helper.assertTrue(Mixing.isMixed(mixedMushrooms), "the test stack is mixed");

        // A dehydrator station, not an automatic device, so it is placed with the helper and given
        // no owner or power.
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        StationBlockEntity station = (StationBlockEntity) helper.getBlockEntity(AT);
        IItemHandler handler = items(helper, AT);

        // The pipe cannot put mixed ware in.
        helper.assertTrue(pipeIn(handler, mixedMushrooms.copy()).getCount() == 3,
                "the pipe cannot put mixed ware in");

        // Both hand paths refuse it: once through the screen's insert ...
        BlockPos at = helper.absolutePos(AT);
        // The block is cast to MachineHost to get the view a screen would use.
        MachineView view =
                ((MachineHost) level.getBlockState(at).getBlock())
                        .machineView(level, at);
        ServerPlayer player = StreetTradeGameTests.freshPlayer(helper, "mix_refuser");
        // insert returns the count taken; 0 means the screen took nothing.
        helper.assertTrue(view.insert(mixedMushrooms.copy(), player) == 0, "the screen refuses mixed ware");

        // ... and once through an actual hand right-click.
        ItemStack inHand = mixedMushrooms.copy();
        // The stack in hand is the same object passed to useItemOn, so any item taken would lower
        // its count.
        player.setItemInHand(InteractionHand.MAIN_HAND, inHand);
        // Simulates a right-click on the top face at the centre of the block.
        level.getBlockState(at).useItemOn(inHand, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(
                        Vec3.atCenterOf(at), Direction.UP, at, false));
        // hasLoaded false confirms the station did not register a load either.
        helper.assertTrue(inHand.getCount() == 3 && !station.hasLoaded(), "the hand keeps mixed ware");

        // Plain ware still goes in.
        helper.assertTrue(pipeIn(handler, mushrooms.copy()).isEmpty(), "plain ware still goes in");

        // The other two refusing machines: an automatic device ...
        ItemStack buds = Grade.with(new ItemStack(ModItems.DRIED_WEED_BUD.get(), 4), 1);
        // Grade 1 dried buds and a mixed copy of them, for both sieves.
        ItemStack mixedBuds = buds.copy();
        mixedBuds.set(ModComponents.MIX.get(), data);
        // machine() replaces the dehydrator at AT with a powered shaker sieve.
        AutoMachine shaker = machine(helper, ModBlocks.SHAKER_SIEVE.get(), UUID.randomUUID(), 10000);
        // accept returns how many it takes from the given stack: 0 of the mixed buds, all 4 of the
        // plain ones.
        helper.assertTrue(shaker.accept(level, 0, mixedBuds, false) == 0, "the shaker sieve refuses mixed ware");
        helper.assertTrue(shaker.accept(level, 0, buds, false) == 4, "and takes plain buds");

        // ... and the hand sieve.
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO, ModBlocks.SIEVE.get().defaultBlockState());
        // The hand sieve is constructed at BlockPos.ZERO and never placed in the level; addStack
        // is called on the loose entity.
        helper.assertTrue(sieve.addStack(mixedBuds, 4) == 0, "the hand sieve refuses mixed ware");
        helper.assertTrue(sieve.addStack(buds, 4) == 4, "and takes plain buds");
        helper.succeed();
    }

    /**
     * The station picks up what the pipe brings: after the start delay it starts on its own,
     * without a hand.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void stationStartsByItselfAfterThePipe(GameTestHelper helper) {
        // Placed with the helper: a station needs no owner or power to load.
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        StationBlockEntity station = (StationBlockEntity) helper.getBlockEntity(AT);
        // The pipe insert, not a hand, is what the station must react to here.
        IItemHandler handler = items(helper, AT);

        // Three grade 1 fresh mushrooms, the same input the mix test uses.
        helper.assertTrue(pipeIn(handler, Grade.with(
                new ItemStack(ModItems.FRESH_MUSHROOM.get(), 3), 1)).isEmpty(),
                "fresh mushrooms go in");
        // Right after the arrival nothing has started.
        helper.assertTrue(!station.isBusy(), "not at once");

        // The configured start delay plus 20 ticks of margin, so the check comes after the
        // station's own timer has run out.
        helper.runAfterDelay(Config.STATION_AUTO_START_DELAY.get() + 20L, () -> {
            helper.assertTrue(station.isBusy(), "it started without a hand");
            helper.succeed();
        });
    }

    /** Clean money books itself onto the owner's account while he is offline. */
    @GameTest(template = PLATFORM)
    public static void shellCompanyBooksOntoTheAccountByItself(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        // Built with the given owner so the booking target is known.
        ShellCompanyBlockEntity company =
                StreetTradeGameTests.shellCompany(helper, AT, owner);
        AccountId account = AccountId.ofPlayer(owner);
        // The balance before is read so the final check uses the difference, not an absolute sum.
        long before = MoneyAPI.balance(level.getServer(), account);

        // Dirty money in the till, settled a day later.
        long now = level.getGameTime();
        // 100,000 cents of dirty money in the till as of now.
        company.fill(100_000L, now);
        // Settled 24,000 ticks later, one in-game day, which is what gives clean money.
        company.settle(level, now + 24_000L);
        long clean = company.clean();
        helper.assertTrue(clean > 0, "something is clean");

        // autoBook returns the amount booked; it must equal all clean money and leave none behind.
        helper.assertTrue(company.autoBook(level) == clean && company.clean() == 0,
                "booked by itself");
        // The owner never joins, so the booking lands while he is offline.
        helper.assertTrue(MoneyAPI.balance(level.getServer(), account) - before == clean,
                "onto the account of the owner, offline");
        helper.succeed();
    }

    /** The Hydraulic Press breaks crystal sheets into shards. */
    @GameTest(template = PLATFORM, timeoutTicks = 300)
    public static void hydraulicPressBreaksCrystalSheets(GameTestHelper helper) {
        HydraulicPressBlockEntity press = machine(helper, ModBlocks.HYDRAULIC_PRESS.get(), UUID.randomUUID(), 10000);
        IItemHandler handler = items(helper, AT);

        // sheets() counts the piped sheets: both of them.
        helper.assertTrue(pipeIn(handler, new ItemStack(ModItems.CRYSTAL_SHEET.get(), 2)).isEmpty()
                        && press.sheets() == 2,
                "sheets go in");

        helper.succeedWhen(() -> {
            // 2 sheets giving 16 crystals means eight per sheet, and the sheet count is back to 0.
            helper.assertTrue(inOutput(press, ModItems.CRYSTAL.get()) == 16
                            && press.sheets() == 0,
                    "eight shards a sheet");
        });
    }

    /** A dispenser with shears picks ripe coca; the shrub starts again. */
    @GameTest(template = PLATFORM)
    public static void dispenserWithShearsPicksCoca(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The dispenser sits one block above AT, facing the shrub to its east.
        BlockPos dispenser = new BlockPos(2, 2, 2);
        BlockPos shrub = new BlockPos(3, 2, 2);
        // Farmland directly under the shrub.
        BlockPos soil = new BlockPos(3, 1, 2);

        helper.setBlock(soil, Blocks.FARMLAND);
        // Age 3 coca, the ripe state the shears are expected to pick.
        helper.setBlock(shrub, ModBlocks.COCA_CROP.get().defaultBlockState()
                .setValue(CocaCropBlock.AGE, 3));
        // A hopper below the dispenser collects the leaves.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.HOPPER);
        // Facing east, so the dispense targets the shrub at (3, 2, 2).
        helper.setBlock(dispenser, Blocks.DISPENSER.defaultBlockState()
                .setValue(DispenserBlock.FACING, Direction.EAST));

        BlockPos at = helper.absolutePos(dispenser);
        // The dispenser entity is read from the level by its absolute position.
        DispenserBlockEntity box = (DispenserBlockEntity) level.getBlockEntity(at);
        // Shears in slot 0, the stack handed to the behaviour below.
        box.setItem(0, new ItemStack(Items.SHEARS));

        // Drive the dispense behaviour directly.
        BlockSource source = new BlockSource(level, at, level.getBlockState(at), box);
        // The same stack object as in slot 0, so its damage after dispensing is read directly from
        // this reference.
        ItemStack shears = box.getItem(0);
        DispenserBlock.DISPENSER_REGISTRY.get(Items.SHEARS).dispense(source, shears);

        // Age 1 after picking, not 0.
        helper.assertTrue(helper.getBlockState(shrub).getValue(CocaCropBlock.AGE) == 1,
                "picked, the shrub starts again");
        // The leaves land in the hopper below.
        HopperBlockEntity hopper = (HopperBlockEntity) helper.getBlockEntity(new BlockPos(2, 1, 2));
        // At least three leaves in the hopper under the dispenser.
        helper.assertTrue(hopper.countItem(ModItems.COCA_LEAF.get()) >= 3,
                "the leaves went into the hopper below");
        // One point of damage for one use.
        helper.assertTrue(shears.getDamageValue() == 1, "the shears wear");
        helper.succeed();
    }

    /** The Cellar Lab's kilos leave through the pipe. */
    @GameTest(template = PLATFORM)
    public static void cellarLabGivesItsKilosToPipes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controller = new BlockPos(2, 1, 1);
        // var holds the Cellar Lab entity returned by the sibling helper.
        var lab = StreetTradeGameTests.buildCellarLab(helper, controller, Direction.NORTH);
        // The lab is given an owner directly on the entity.
        lab.setOwner(UUID.randomUUID());

        // The controller's own handler, not a part's.
        IItemHandler handler = items(helper, controller);
        // Five coca and five reagent crates, the inputs for this run.
        pipeIn(handler, new ItemStack(ModItems.COCA_CRATE.get(), 5));
        pipeIn(handler, new ItemStack(ModItems.REAGENT_CRATE.get(), 5));

        // Start time; settle is called a day later at tier 1.
        long t = level.getGameTime();
        lab.setTier(level, 1);
        lab.settle(level, t + 24000L);

        // One kilo in the lab's output after the settle.
        helper.assertTrue(lab.output().getCount() == 1, "a kilo made");
        // Slot 3 is where the handler shows the lab's output.
        helper.assertTrue(handler.getStackInSlot(3).getCount() == 1, "the pipe sees it");
        // Extracting through slot 3 must empty the lab's own output as well.
        helper.assertTrue(handler.extractItem(3, 64, false).getCount() == 1
                        && lab.output().isEmpty(),
                "and takes it");
        helper.succeed();
    }

    /**
     * A line running through its pipes alone: the shaker's kief is moved into the press, the
     * hash taken off, and the scale bags on its own.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 600)
    public static void hempLineRunsThroughPipesAlone(GameTestHelper helper) {
        // The press percentage is lowered for the whole line and released at the end, or at the
        // 600-tick timeout.
        Runnable done = borrow(Config.HYDRAULIC_PRESS_PERCENT, 1);
        helper.runAfterDelay(600, done);

        UUID owner = UUID.randomUUID();
        // Sieve at AT through machine(); press and scale are placed by the loop below with the
        // same owner.
        machine(helper, ModBlocks.SHAKER_SIEVE.get(), owner, 100_000);
        BlockPos pressAt = new BlockPos(4, 1, 2);
        BlockPos scaleAt = new BlockPos(2, 1, 4);
        for (BlockPos pos : List.of(pressAt, scaleAt)) {
            // Identity comparison works because pos comes from the list built from these same two
            // objects.
            Block block = pos == pressAt ? ModBlocks.HYDRAULIC_PRESS.get() : ModBlocks.AUTO_SCALE.get();
            helper.getLevel().setBlock(helper.absolutePos(pos), block.defaultBlockState(), Block.UPDATE_ALL);
            ((AutoMachine) helper.getBlockEntity(pos)).core().setOwner(owner);
            // The capability is queried directly, since energy() only looks at AT.
            helper.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK,
                    helper.absolutePos(pos), null).receiveEnergy(100_000, false);
        }

        // Only the scale's core is inspected at the end; the press is read through its handler.
        AutoMachine scale = (AutoMachine) helper.getBlockEntity(scaleAt);
        IItemHandler sieveIo = items(helper, AT);
        IItemHandler pressIo = items(helper, pressAt);
        IItemHandler scaleIo = items(helper, scaleAt);

        // The starting lot of the line: dried buds, ware, bags.
        pipeIn(sieveIo, new ItemStack(ModItems.DRIED_WEED_BUD.get(), 16));
        // The scale gets its own four weed and four bags, independent of the sieve and press.
        pipeIn(scaleIo, new ItemStack(Product.WEED.weighedItem(), 4));
        pipeIn(scaleIo, new ItemStack(ModItems.EMPTY_BAG.get(), 4));

        // Every tick the pipes move the kief across and take the hash off.
        int[] hash = {0};
        // Runs every tick for the whole test and stands in for the pipes between the machines.
        helper.onEachTick(() -> {
            // The shaker's kief into the press; what does not fit goes back ...
            for (int slot = 0; slot < sieveIo.getSlots(); slot++) {
                // Only kief is taken from the sieve; buds stay in.
                if (sieveIo.getStackInSlot(slot).is(ModItems.KIEF.get())) {
                    ItemStack kief = sieveIo.extractItem(slot, 64, false);
                    // What the press refuses is piped back into the sieve's handler instead of
                    // being dropped.
                    ItemStack rest = pipeIn(pressIo, kief);
                    if (!rest.isEmpty()) {
                        // pipeIn's own remainder is not checked here.
                        pipeIn(sieveIo, rest);
                    }
                }
            }

            // ... and the press's hash counted as it comes.
            hash[0] += pipeOut(pressIo, ModItems.HASH.get());
        });

        // Needs both a hash count above zero and four bags in the scale's output.
        helper.succeedWhen(() -> {
            helper.assertTrue(hash[0] > 0, "hash came out of the press");

            helper.assertTrue(inOutput(scale, ModItems.WEED_BAG.get()) == 4, "and the scale bagged the buds");
            // Released once all checks have passed.
            done.run();
        });
    }

    /**
     * An order station set to weed seeds, with money on the owner's account and, if known,
     * credit with the seed supplier.
     */
    private static OrderStationBlockEntity seedStation(
            GameTestHelper helper, UUID owner, long cents, boolean known) {
        // The level serves the deposit, the supplier credit and the station.
        ServerLevel level = helper.getLevel();
        // For zero cents no deposit is made, so such a station starts with an untouched account.
        if (cents > 0) {
            helper.assertTrue(MoneyAPI.deposit(level.getServer(),
                            AccountId.ofPlayer(owner), cents).success(),
                    "money on the account");
        }

        // known gives this owner a large credit with the seeds supplier; the buys-at-most test
        // uses it and gets its full daily amount.
        if (known) {
            TerminalAccounts.get(level).credit(
                    owner, SupplierType.SEEDS, 100_000_000L);
        }

        // Cast to the station type; powered with 10000 FE.
        var station = (OrderStationBlockEntity)
                machine(helper, ModBlocks.ORDER_STATION.get(), owner, 10000);
        // Selects the weed seed entry, as the earlier order tests do.
        station.select(TerminalTrade.entries().indexOf(seedEntry()));
        return station;
    }

    /**
     * The daily amount is also the limit: once it is bought the station is silent – no round,
     * no FE – until the day turns.
     */
    @GameTest(template = PLATFORM)
    public static void orderStationBuysAtMostTheDailyAmount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // known is true, with 1,000 $ on the account.
        var station = seedStation(helper, UUID.randomUUID(), 100_000, true);

        // Eight a day, though the supplier would sell more.
        station.setDaily(8);
        // ready is checked first; order must then return ORDERED.
        helper.assertTrue(station.ready(level)
                        && station.order(level)
                        == TerminalTrade.Result.ORDERED,
                "bought");
        // 8 bought today with supplier credit, unlike the 4 the unknown owner got in the first
        // order test.
        helper.assertTrue(station.boughtToday(level) == 8,
                "the daily amount, though the supplier would sell more: " + station.boughtToday(level));

        // Today's amount is bought: no round, no FE.
        helper.assertTrue(!station.ready(level)
                        && station.plan(level).status() == MachineStatus.DAY_LIMIT,
                "today's amount is bought: no round, no FE");
        // LIMIT here comes with a DAY_LIMIT status, not BLOCKED as in the first order test.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.LIMIT
                        && station.runningStatus(level) == MachineStatus.DAY_LIMIT,
                "and the screen says so");

        // The day turns: the amount is available again.
        station.newDay();
        // After newDay the count is 0 and the station is ready again.
        helper.assertTrue(station.boughtToday(level) == 0 && station.ready(level),
                "a new day, a new amount");

        // Bags come sixteen to a unit, more than the eight a day: none are bought.
        station.select(TerminalTrade.entries().indexOf(TerminalTrade.entries().stream()
                .filter(entry -> entry.type() == SupplierType.SEEDS
                        && entry.offer().item().get() == ModItems.EMPTY_BAG.get())
                .findFirst().orElseThrow()));
        helper.assertTrue(station.order(level) == TerminalTrade.Result.LIMIT
                        && station.boughtToday(level) == 0
                        && station.plan(level).status() == MachineStatus.DAY_LIMIT,
                "a unit above the daily amount: " + station.boughtToday(level));
        helper.succeed();
    }

    /** Redstone pauses the station: no round, nothing bought. */
    @GameTest(template = PLATFORM)
    public static void orderStationPausesOnRedstone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Not known to the supplier, but with money on the account.
        var station = seedStation(helper, UUID.randomUUID(), 100_000, false);
        station.setDaily(8);

        // Checked before the signal, so the redstone block is the only change.
        helper.assertTrue(station.ready(level), "ready without a signal");
        // A redstone block east of AT, next to the station.
        helper.setBlock(AT.east(), Blocks.REDSTONE_BLOCK);
        // paused, not ready, and the plan reports PAUSED.
        helper.assertTrue(station.paused() && !station.ready(level)
                        && station.plan(level).status() == MachineStatus.PAUSED,
                "a redstone signal pauses it");
        // Even a direct order call returns NONE and puts nothing on its way.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.NONE
                && station.underway() == 0, "and it buys nothing");
        helper.succeed();
    }

    /**
     * A full stack in the output that will not take the next purchase means nothing is
     * bought and no FE used.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void orderStationWaitsWhileAStackLiesInItsOutput(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        var station = seedStation(helper, UUID.randomUUID(), 100_000, false);
        // The offer's own stack, so the pushed stack matches what a purchase would add.
        ItemStack one = seedEntry().offer().stack();
        // Filled to its max stack size, so no purchase could merge into it.
        station.core().push(one.copyWithCount(one.getMaxStackSize()));
        station.setDaily(8);

        // The plan computes zero units to buy.
        helper.assertTrue(!station.ready(level) && station.plan(level).units() == 0,
                "a full stack lies there: nothing to buy");
        // Energy read before waiting and compared 60 ticks later.
        int energy = station.core().energy();
        helper.runAfterDelay(60, () -> {
            // Both the energy and the underway count must be unchanged.
            helper.assertTrue(station.core().energy() == energy && station.underway() == 0,
                    "no FE used, nothing bought");
            helper.succeed();
        });
    }

    /** Off means off: no round and no power draw. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void orderStationUsesNoPowerWhenOff(GameTestHelper helper) {
        // No money and not known.
        var station = seedStation(helper, UUID.randomUUID(), 0, false);
        // A daily amount of 0 switches the station off.
        station.setDaily(0);

        // Energy read before waiting, compared 60 ticks later.
        int energy = station.core().energy();
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(station.core().energy() == energy, "off: no FE");
            helper.succeed();
        });
    }

    /**
     * An order station with paid ware on its way is locked, even for its owner; if it is
     * destroyed anyway, the ware on its way comes back as drops.
     */
    @GameTest(template = PLATFORM)
    public static void orderStationCannotBeBrokenWhileWareIsOnItsWay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A survival player as owner.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // The owner is the mock player, with 1,000 $ on the account.
        var station = seedStation(helper, player.getUUID(), 100_000, false);
        station.setDaily(8);

        // Nothing ordered yet: the owner may break it.
        helper.assertTrue(!station.locked(player), "nothing ordered: the owner may break it");

        // Once an order is on its way, nobody may take the station apart, the owner included.
        helper.assertTrue(station.order(level) == TerminalTrade.Result.ORDERED
                        && station.underway() > 0,
                "ordered");
        // locked is true for the owner too while something is underway.
        helper.assertTrue(station.locked(player), "even the owner waits for the delivery");

        // Whatever does destroy it gets the paid ware as drops, and nothing stays on its way.
        int paid = station.underway();
        // contents() returns the drops and, as asserted, leaves nothing underway.
        List<ItemStack> drops = station.contents();
        int dropped = 0;
        for (ItemStack drop : drops) {
            dropped += drop.getCount();
        }

        // paid was read before contents(), so it still counts the order; afterwards underway is 0.
        helper.assertTrue(paid > 0 && dropped > 0 && station.underway() == 0,
                "an explosion gives back paid ware that is still on its way: " + dropped);
        // With nothing underway the owner may break the station again.
        helper.assertTrue(!station.locked(player), "nothing left on its way: he may break it");
        helper.succeed();
    }

    /** The time a pipe loaded the station outlives a save and load. */
    @GameTest(template = PLATFORM)
    public static void stationRemembersThePipeOverARestart(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        StationBlockEntity station = (StationBlockEntity) helper.getBlockEntity(AT);
        // Stores 1234 as the pipe time; the value only has to come back unchanged.
        station.pipeLoaded(1234);

        // Saved with full metadata, then the block is removed and placed again, giving a new
        // entity.
        CompoundTag tag = station.saveWithFullMetadata(helper.getLevel().registryAccess());
        helper.setBlock(AT, Blocks.AIR);
        helper.setBlock(AT, ModBlocks.DEHYDRATOR.get());
        StationBlockEntity again = (StationBlockEntity) helper.getBlockEntity(AT);
        // A fresh station reports -1 for no pipe time.
        helper.assertTrue(again.pipeAt() == -1, "a new station knows no pipe");
        // Loading the saved tag into the new entity restores the time.
        again.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(again.pipeAt() == 1234, "the loaded one does: " + again.pipeAt());
        helper.succeed();
    }

    /** Every automation screen shows one field per output stack, so each can be pulled alone. */
    @GameTest(template = PLATFORM)
    public static void everyAutoDeviceShowsEachOutputStack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // All eight automatic device kinds; each one replaces the previous at AT.
        Block[] blocks = {
                ModBlocks.AUTO_SCALE.get(), ModBlocks.SHAKER_SIEVE.get(),
                ModBlocks.HYDRAULIC_PRESS.get(), ModBlocks.TABLET_MACHINE.get(),
                ModBlocks.MIXING_MACHINE.get(), ModBlocks.DISPATCH_STATION.get(),
                ModBlocks.GROW_CABINET.get(), ModBlocks.ORDER_STATION.get()
        };

        for (Block block : blocks) {
            // Zero energy, as only the layout is checked.
            AutoMachine machine = machine(helper, block, UUID.randomUUID(), 0);
            AutoView view = new AutoView(machine, level);

            // Counts OUTPUT fields, as in the mixing test.
            long outputs = view.fields().stream()
                    .filter(field -> field.kind() == MachineView.Kind.OUTPUT)
                    .count();
            // At most 8 fields, and one field per output stack.
            helper.assertTrue(view.fields().size() <= 8 && outputs == machine.core().outputStacks(),
                    block + ": " + outputs + " of " + machine.core().outputStacks()
                            + " output stacks on the screen");

            // The pipe handler spans every input slot and every output stack.
            IItemHandler handler = items(helper, AT);
            // Handler slots equal input slots plus output stacks for every kind.
            helper.assertTrue(handler.getSlots() == machine.inputSlots() + machine.core().outputStacks(),
                    block + ": slots");
        }
        helper.succeed();
    }

    /** The chemist sells cutting agent and kerosene, so the order station can buy them. */
    @GameTest(template = PLATFORM)
    public static void chemistSellsCuttingAgentAndKerosene(GameTestHelper helper) {
        List<Item> items = new ArrayList<>();
        for (SupplierCatalog.Offer offer
                : SupplierCatalog.offers(SupplierType.CHEMIST)) {
            // offer.item() is resolved with get() into the item itself.
            items.add(offer.item().get());
        }

        // Both items must appear among the chemist's offers.
        helper.assertTrue(items.contains(ModItems.CUTTING_AGENT.get())
                        && items.contains(ModItems.KEROSENE.get()),
                "the chemist has both, so the order station can buy them");
        helper.succeed();
    }

    /**
     * The shell company keeps no account in the block and books offline onto the owner's own
     * account.
     */
    @GameTest(template = PLATFORM)
    public static void shellCompanyBooksOfflineOntoTheOwnersOwnAccount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        UUID owner = UUID.randomUUID();
        ShellCompanyBlockEntity company =
                StreetTradeGameTests.shellCompany(helper, AT, owner);

        // Only the owner is saved in the block, no account.
        CompoundTag tag = company.saveWithFullMetadata(level.registryAccess());
        // The saved tag must not contain an "Account" key.
        helper.assertTrue(!tag.contains("Account"), "no account remembered in the block");

        // Balance before, read by owner id.
        long before = MoneyAPI.balance(level.getServer(),
                AccountId.ofPlayer(owner));
        long now = level.getGameTime();
        // Half the amount of the other booking test; only a nonzero clean amount matters.
        company.fill(50_000L, now);
        company.settle(level, now + 24_000L);
        long clean = company.clean();
        // autoBook must book exactly the clean amount.
        helper.assertTrue(clean > 0 && company.autoBook(level) == clean, "booked");

        helper.assertTrue(MoneyAPI.balance(level.getServer(),
                        AccountId.ofPlayer(owner)) - before == clean,
                "onto his own account");
        helper.succeed();
    }

    /**
     * The seed breeder crosses two strains: the children carry a parent's strain or the
     * cross, with at least the mean genes.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 1600)
    public static void seedBreederBreedsTwoStrains(GameTestHelper helper) {
        // Generic result assigned straight to the breeder type.
        SeedBreederBlockEntity breeder = machine(helper, ModBlocks.SEED_BREEDER.get(), UUID.randomUUID(), 100_000);
        IItemHandler handler = items(helper, AT);

        // Two different strains, one of them with known genes.
        Genes genes = new Genes(4, 4, 4, 4, 4);
        // Strain 1 with genes of 4 in every field; two seeds.
        ItemStack seedA = Genes.with(Strain.with(
                new ItemStack(ModItems.WEED_SEED.get(), 2), 1), genes);
        // Strain 2 without explicit genes; two seeds.
        ItemStack seedB = Strain.with(new ItemStack(ModItems.WEED_SEED.get(), 2), 2);
        // Two strains fill the two parent slots.
        helper.assertTrue(pipeIn(handler, seedA).isEmpty() && pipeIn(handler, seedB).isEmpty(),
                "two kinds of seed go in");
        // A third kind does not fit the parent slots.
        helper.assertTrue(!pipeIn(handler, new ItemStack(ModItems.WEED_SEED.get())).isEmpty(),
                "a third kind does not fit");

        // extra() is read after both parents are in; the test asserts at least 22, as its message
        // states.
        helper.assertTrue(breeder.extra() >= 22, "Highland and Delta can cross: " + breeder.extra());

        // Eight bone meal go in; the final check expects two rounds' worth to be used.
        helper.assertTrue(pipeIn(handler, new ItemStack(Items.BONE_MEAL, 8)).isEmpty(),
                "bone meal goes in");

        // Seeds per round come from the config, so the expected total follows it.
        int perRound = Config.BREEDING_SEEDS_PER_ROUND.get();
        helper.succeedWhen(() -> {
            // The children: each of a known strain, with stable genes.
            int seeds = 0;
            for (ItemStack stack : breeder.core().output()) {
                if (stack.is(ModItems.WEED_SEED.get())) {
                    // Only strains 1, 2 or 9 are accepted for a child.
                    int strain = Strain.of(stack);
                    helper.assertTrue(strain == 1 || strain == 2 || strain == 9,
                            "a parent's strain or the cross: " + strain);
                    Genes child = Genes.of(stack);
                    // growth and stability each at least 3.
                    helper.assertTrue(child.growth() >= 3 && child.stability() >= 3,
                            "the mean of 4 and 1, at least: " + child);
                    seeds += stack.getCount();
                }
            }

            // Two seeds per parent side gives two rounds, so 2 times the seeds per round.
            helper.assertTrue(seeds == 2 * perRound, "two rounds, got " + seeds);

            // The parent slots emptied after each round.
            helper.assertTrue(breeder.parent(0).isEmpty() && breeder.parent(1).isEmpty()
                            && breeder.boneMeal()
                            == 8 - 2 * SeedBreederBlockEntity.boneMealPerRound(),
                    "one seed of each side and the bone meal per round");
        });
    }

    /** Seeds put in by hand go to the clicked field, or sort themselves into the parent slots. */
    @GameTest(template = PLATFORM)
    public static void seedBreederTakesSeedsByHand(GameTestHelper helper) {
        SeedBreederBlockEntity breeder = machine(helper, ModBlocks.SEED_BREEDER.get(), UUID.randomUUID(), 100_000);
        // Ten seeds of one strain, four of another.
        ItemStack highland = Strain.with(new ItemStack(ModItems.WEED_SEED.get(), 10), 1);
        // Ten seeds of strain 1 and four of strain 2, used across three inserts.
        ItemStack delta = Strain.with(new ItemStack(ModItems.WEED_SEED.get(), 4), 2);

        // The view is called with a null player.
        ServerPlayer player = null;
        // Worked path: insertInto field 1 puts 3 seeds in parent 1. insertAnywhere with 7 more
        // then leaves 5 in parent 0 and tops parent 1 from 3 to 5. Adding 4 of the second strain
        // ends with 10 in parent 0 and the 4 of strain 2 in parent 1, so the five from the right
        // side now count on the left.
        AutoView view = new AutoView(breeder, helper.getLevel());

        // Directly into a field: a click fills exactly the chosen one.
        helper.assertTrue(view.insertInto(1, highland.copyWithCount(3), player) == 3
                        && breeder.parent(0).isEmpty() && breeder.parent(1).getCount() == 3,
                "a click on the right field puts it there");
        // Filled anywhere, one kind fills up to 5 and 5.
        helper.assertTrue(AutoView.insertAnywhere(
                        helper.getLevel(), breeder, highland.copyWithCount(7)) == 7
                        && breeder.parent(0).getCount() == 5 && breeder.parent(1).getCount() == 5,
                "one kind fills up to 5 and 5");

        // A second kind takes the right side; the first kind fills the left.
        helper.assertTrue(AutoView.insertAnywhere(
                        helper.getLevel(), breeder, delta) == 4
                        && breeder.parent(0).getCount() == 10
                        && Strain.of(breeder.parent(1)) == 2
                        && breeder.parent(1).getCount() == 4,
                "a second kind takes the right side");
        helper.succeed();
    }

    /**
     * The shown energy holds back a step's drain while the machine is refilled; a drain
     * without refill shows after the hold.
     */
    @GameTest(template = PLATFORM)
    public static void shownEnergyHoldsWhileRefilled(GameTestHelper helper) {
        var breeder = (SeedBreederBlockEntity)
                machine(helper, ModBlocks.SEED_BREEDER.get(), UUID.randomUUID(), 0);
        // The core is used directly, not through the capability.
        AutoCore core = breeder.core();
        // Capacity, the full charge.
        int full = core.energyCapacity();

        // Filled to capacity directly on the core.
        core.receiveEnergy(full, false);
        // shownEnergy is asked with 100 here, then with 110, 111 and 160 as the steps go on.
        helper.assertTrue(core.shownEnergy(100) == full, "full at first");

        // A step's FE does not show at once.
        int cost = core.stepCost();
        // One step drains stepCost from the real store.
        core.step(true, 1000);
        // The real energy dropped by cost, while the shown value at 110 is still full.
        helper.assertTrue(core.energy() == full - cost && core.shownEnergy(110) == full,
                "a step's FE does not show at once");

        core.receiveEnergy(cost, false);            // refilled: the battery is full again
        // The real store is full again and the shown value at 111 stays full.
        helper.assertTrue(core.shownEnergy(111) == full, "refilled: still full");
        core.step(true, 1000);                       // draws again, without a refill
        // By 160 the shown value has caught up with the drain.
        helper.assertTrue(core.shownEnergy(160) == full - cost,
                "a drain without refill shows after the hold");
        helper.succeed();
    }

    /** The todo list names what a breeder still needs. */
    @GameTest(template = PLATFORM)
    public static void seedBreederTellsWhatToDo(GameTestHelper helper) {
        SeedBreederBlockEntity breeder = machine(helper, ModBlocks.SEED_BREEDER.get(), UUID.randomUUID(), 100_000);
        boolean needsBoneMeal = SeedBreederBlockEntity.boneMealPerRound() > 0;
        // An empty breeder asks only for seeds.
        helper.assertTrue(breeder.todo().equals(List.of("seeds")), "empty: only the seeds, "
                + breeder.todo());

        IItemHandler handler = items(helper, AT);
        // One seed of strain 1 fills one side.
        pipeIn(handler, Strain.with(
                new ItemStack(ModItems.WEED_SEED.get()), 1));
        // One side is filled; bone meal is asked for only if a round needs some.
        List<String> todo = breeder.todo();
        // bone_meal is listed exactly when a round needs some.
        helper.assertTrue(todo.contains("second_seed") && !todo.contains("seeds")
                        && todo.contains("bone_meal") == needsBoneMeal,
                "one side: " + todo);

        // Second strain, then bone meal: the breeder now has all it needs.
        pipeIn(handler, Strain.with(
                new ItemStack(ModItems.WEED_SEED.get()), 2));
        pipeIn(handler, new ItemStack(Items.BONE_MEAL, 8));
        // Neither take_seeds nor power may be listed.
        helper.assertTrue(!breeder.todo().contains("take_seeds")
                        && !breeder.todo().contains("power"),
                "full and powered: breeds on its own, " + breeder.todo());
        helper.succeed();
    }
}
