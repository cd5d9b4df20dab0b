/*
 * Game tests for the plant controllers and the scale. Each test places blocks on the
 * gametest_platform template, drives the block entities through their public methods or through a
 * player using or breaking the block, and then checks counts, grades, status codes and the item
 * entities that fall. Several plant tests reuse the relative position PLANT_AT, so each one clears
 * the drops near it before it rebuilds there. The reactor test changes the global
 * Config.REACTOR_EXPLOSIONS value and puts the saved value back in a finally block, so a failed
 * assertion cannot change the setting for later tests.
 */
package com.obnerel.streettrade.gametest;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.plant.PlantKind;
import com.obnerel.streettrade.plant.PlantView;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.trade.Product;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the extraction and reactor plants, the hand-tool ratios, and the scale
 * with its brand and cut handling.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * Relative to the test structure, and passed through helper.absolutePos wherever world
     * coordinates are needed. The plant tests share it, so a controller, its view and its drops
     * are always looked up at the same spot.
     */
    static final BlockPos PLANT_AT = new BlockPos(8, 1, 3);

    /**
     * Short aliases for the kind argument of buildPlant.
     */
    private static final PlantKind EXTRACTION = PlantKind.EXTRACTION;
    private static final PlantKind REACTOR = PlantKind.REACTOR;

    /**
     * Always places a fresh scale, which replaces any block and pile already at pos. If the block
     * entity there is not a ScaleBlockEntity, it throws the gametest assertion exception, so the
     * test fails with a clear message instead of getting a null later.
     */
    private static ScaleBlockEntity scaleAt(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, ModBlocks.SCALE.get());
        if (helper.getBlockEntity(pos) instanceof ScaleBlockEntity scale) return scale;
        throw new GameTestAssertException("no scale");
    }

    /**
     * The reactor has a screen: a lone controller is not formed, a built one waits, runs
     * with power, remembers its last run and hands its outputs and canisters back.
     */
    @GameTest(template = "gametest_platform")
    public static void plantsHaveAScreen(GameTestHelper helper) {
        var level = helper.getLevel();
        // The fake player from FakePlayerFactory is shared by every test on this level, so its
        // inventory is emptied first and again in the finally block. That stops canisters or
        // crystal taken here from carrying over into another test.
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        player.getInventory().clearContent();
        try {
            var at = helper.absolutePos(PLANT_AT);
            // Centred on x, one block up and 1.5 blocks on the negative-z side, which is the north
            // side that buildPlant is given below.
            player.setPos(at.getX() + 0.5, at.getY() + 1.0, at.getZ() - 1.5);

            // Nur der Controller: noch nicht gebaut.
            level.setBlock(at, ModBlocks.LAB_REACTOR.get().defaultBlockState(), 3);
            // After setBlock with flag 3, the controller's block entity already exists, so the
            // cast can be done at once.
            var lone = (PlantBlockEntity) helper.getBlockEntity(PLANT_AT);
            var view = new PlantView(lone, level, at);
            // Read once and reused for every status call. The plant's advance method moves the run
            // forward itself, so game time does not need to pass between the checks.
            long now = level.getGameTime();
            helper.assertTrue(view.status(now) == MachineStatus.NOT_FORMED, "a lone controller is not built yet");
            // Only a non-negative return is required. An unformed controller may accept or refuse
            // the items, but it must not fail.
            helper.assertTrue(view.insert(new ItemStack(ModItems.PRECURSOR.get(), 2), player) >= 0,
                    "a lone controller does not break on items");
            // The menu is opened straight from the controller position with container id 1. The
            // six fields are the indices used below: 0 for precursor, 1 for reagent, 3 for the
            // canisters and 4 for the first output.
            var menu = MachineMenu.create(1, player, at);
            helper.assertTrue(menu != null && menu.fields().size() == 6, "the reactor has a screen with six fields");
            // -1 is the value for no finished run.
            helper.assertTrue(menu.lastGood() == -1, "and no last run yet");

            // Gebaute Anlage.
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            // The lone controller was first replaced by air, so buildPlant places a new controller
            // with its structure. The empty last argument adds none of the extra parts that the
            // explosion test asks for with "K".
            var plant = buildPlant(helper, REACTOR, Direction.NORTH, "");
            // A new view is needed because the old one still points at the block entity that was
            // removed.
            view = new PlantView(plant, level, at);
            helper.assertTrue(view.status(now) == MachineStatus.WAITING && view.buttons() == 1 && view.mode() == 0,
                    "built and empty: waiting, one button");
            // insert returns how many items were accepted, and the item type picks the field. The
            // full 16 must be accepted here.
            helper.assertTrue(view.insert(new ItemStack(ModItems.PRECURSOR.get(), 16), player) == 16,
                    "precursor goes into the first field");
            helper.assertTrue(view.insert(new ItemStack(ModItems.REAGENT.get(), 8), player) == 8,
                    "reagent into the second");
            helper.assertTrue(view.shown(0, now).getCount() == 16, "the field shows what is inside");
            // With inputs in place but no energy, the status moves from WAITING to NO_POWER. The
            // missing power is reported before the plant starts to run.
            helper.assertTrue(view.status(now) == MachineStatus.NO_POWER, "a plan but no power: no power");
            // The false second argument means the energy is really stored, not simulated.
            plant.receiveEnergy(100000, false);
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING, "powered: running");
            // Two calls of 900 ticks make one full run of 1800 ticks. After the first call the run
            // must still be going, with minutes left and progress above zero.
            plant.advance(900);
            helper.assertTrue(view.status(now) == MachineStatus.RUNNING && view.minutes(now) > 0
                    && view.progress(now) > 0, "half way, minutes left");
            plant.advance(900);
            // 16 precursor and 8 reagent gave 6 good units and 2 waste, and the view keeps these
            // numbers after the inputs are used up.
            helper.assertTrue(view.lastGood() == 6 && view.lastWaste() == 2, "the screen knows the last run");
            helper.assertTrue(view.shown(4, now).getCount() == 6
                    && view.shown(4, now).is(ModItems.CRYSTAL_SHEET.get()), "crystal waits in the first output");

            // Der Knopf schaltet den Modus um und wieder zurueck.
            view.press(0, player);
            // Each press toggles the mode between 0 and 1. The second press puts the plant back in
            // mode 0.
            helper.assertTrue(view.mode() == 1, "the button switches to pills");
            view.press(0, player);

            // take moves the field's contents to the player and returns the stacks it moved. View
            // field 4 corresponds to plant slot 3, which must be empty afterwards.
            var taken = view.take(4, player);
            helper.assertTrue(!taken.isEmpty() && taken.get(0).getCount() == 6 && plant.count(3) == 0,
                    "the crystal comes out");
            // Four canisters give 4000 mB in the tank, so each canister counts as 1000 mB.
            helper.assertTrue(view.insert(new ItemStack(ModItems.SOLVENT.get(), 4), player) == 4
                    && plant.solvent() == 4000, "canisters fill the tank");
            // Clicking the canister field turns the tank back into whole canisters: 4000 mB gives
            // 4 canisters and leaves the tank at 0.
            var cans = view.take(3, player);
            helper.assertTrue(!cans.isEmpty() && cans.get(0).getCount() == 4 && plant.solvent() == 0,
                    "a click on the canister field draws full canisters");
            helper.assertTrue(view.alive(), "the view lives while the controller stands");
            // With false, no drops are made. The view must notice that the controller is gone
            // without being told.
            level.destroyBlock(at, false);
            helper.assertTrue(!view.alive(), "and not after");
        } finally {
            // Runs even when an assertion throws, so the shared fake player is always left empty.
            player.getInventory().clearContent();
        }
        helper.succeed();
    }

    /**
     * The hand tools kept their ratios, the processing recipes are all there.
     */
    @GameTest(template = "gametest_platform")
    public static void handToolsKeepTheirOldNumbers(GameTestHelper helper) {
        // The expected total comes from the message: 16 + 2 + 2 + 1 (the sieve seeds) = 21. Adding
        // or removing a recipe changes this number.
        helper.assertTrue(Processing.all(helper.getLevel()).size() == 21,
                "still 16 processing recipes plus the two of the cellar lab, the two of"
                        + " crack and the seeds of the sieve");
        // Index 0 is buds, 1 is trim (both for one unit of hash) and 2 is leaves for paste.
        helper.assertTrue(PlantBlockEntity.EXTRACTION_RATIO[0] == 5
                        && PlantBlockEntity.EXTRACTION_RATIO[1] == 10
                        && PlantBlockEntity.EXTRACTION_RATIO[2] == 8,
                "the plant uses the ratios of the hand tools (5 buds or 10 trim for"
                        + " a unit of hash, 8 leaves for paste)");
        helper.succeed();
    }

    /**
     * A broken plant drops its whole canisters and keeps the solvent rest inside the
     * dropped controller item, and the rest goes into the next plant.
     */
    @GameTest(template = "gametest_platform")
    public static void brokenPlantKeepsTheSolventRestInTheControllerItem(GameTestHelper helper) {
        var level = helper.getLevel();
        var at = helper.absolutePos(PLANT_AT);
        var plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");

        // solventRest is what is left over after whole 1000 mB canisters: 2350 = 2 × 1000 + 350.
        plant.receiveSolvent(2350, false); // 2 canisters and a rest of 350 mB
        helper.assertTrue(plant.solventRest() == 350, "2350 mB = 2 canisters and a rest of 350");
        // Das Display zeigt mB statt Kanistern.
        var view = ((MachineHost) level.getBlockState(at).getBlock()).machineView(level, at);
        // info reports the raw 2350 mB, and infoKind 1 is the unit code for mB.
        helper.assertTrue(view.info() == 2350 && view.infoKind() == 1,
                "the screen shows the solvent in mB, not in canisters");

        // Abbau: 2 ganze Kanister droppen, der Rest im Controlleritem.
        level.destroyBlock(at, true);
        // A box grown by 5 blocks in every direction around the controller, large enough to catch
        // item entities thrown by destroyBlock.
        var area = new AABB(at).inflate(5);
        // The counts are added up over all entities, because the canisters may fall as more than
        // one stack.
        int cans = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(e -> e.getItem().is(ModItems.SOLVENT.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
        helper.assertTrue(cans == 2, "two whole canisters drop, got " + cans);
        var drop = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem()))
                .findFirst().orElse(ItemStack.EMPTY);
        helper.assertTrue(!drop.isEmpty(), "the controller item drops");
        // The rest is stored as an item component. It reads as null when the component is missing,
        // and the assertion below checks for that.
        Integer rest = drop.get(ModComponents.SOLVENT_REST.get());
        helper.assertTrue(rest != null && rest == 350, "and holds the rest: " + rest);

        // Neue Anlage: Rest zurueck in den Tank, Fuellen geht ueber den Rest.
        for (var e : level.getEntitiesOfClass(ItemEntity.class, area)) e.discard();
        // The old drops were discarded just before this, so the later lookups only see items from
        // the new plant.
        var next = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        helper.assertTrue(next.solvent() == 0, "a fresh plant is empty");
        // Reading the dropped item's components puts the stored 350 mB back into the new tank.
        next.applyComponentsFromItemStack(drop);
        helper.assertTrue(next.solvent() == 350, "the rest is back in the tank: " + next.solvent());
        // 350 + 650 = 1000, exactly one canister, so the rest is 0.
        next.receiveSolvent(650, false);
        helper.assertTrue(next.solventRest() == 0, "1000 mB are one canister, no rest");
        // 1000 + 120 = 1120: one whole canister and a rest of 120. That canister is not checked
        // when the plant is broken without drops.
        next.receiveSolvent(120, false);

        // Ohne Drops kommt der Rest trotzdem als Controlleritem.
        level.destroyBlock(at, false);
        var drop2 = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem()))
                .findFirst().orElse(ItemStack.EMPTY);
        // Breaking with drops turned off still gives a controller item that carries the rest of
        // 120.
        helper.assertTrue(!drop2.isEmpty() && drop2.get(ModComponents.SOLVENT_REST.get()) != null
                && drop2.get(ModComponents.SOLVENT_REST.get()) == 120,
                "without drops the rest comes as a controller item");
        helper.succeed();
    }

    /**
     * The survival player breaking the controller gets exactly one controller item (with
     * the solvent rest) and the canisters exactly once; a creative player gets one
     * controller item with the rest.
     */
    @GameTest(template = "gametest_platform")
    public static void playerBreakGivesOneControllerWithTheRest(GameTestHelper helper) {
        var level = helper.getLevel();
        var at = helper.absolutePos(PLANT_AT);
        var plant = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        plant.receiveSolvent(2350, false); // 2 Kanister und ein Rest von 350

        // A player with its own name, built by freshPlayer, who breaks the block through the
        // normal survival path.
        ServerPlayer player = freshPlayer(helper, "plant_breaker");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        helper.assertTrue(player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
                "a survival player");
        // Breaking through gameMode runs the real player break, the path where drops could be made
        // twice.
        helper.assertTrue(player.gameMode.destroyBlock(at), "the player breaks the controller");

        // Genau ein Controlleritem mit dem Rest.
        var area = new AABB(at).inflate(5);
        var items = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem())).toList();
        // Stack counts are added up rather than entities counted, so two single items and one
        // stack of two both fail the check for exactly one.
        int count = items.stream().mapToInt(ItemStack::getCount).sum();
        helper.assertTrue(count == 1, "exactly one controller item, got " + count);
        // The count of 1 above means the list has exactly one stack here.
        Integer rest = items.get(0).get(ModComponents.SOLVENT_REST.get());
        helper.assertTrue(rest != null && rest == 350, "it holds the rest: " + rest);
        // Die zwei ganzen Kanister fallen genau einmal.
        int cans = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .filter(e -> e.getItem().is(ModItems.SOLVENT.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
        // Two canisters, not four, shows that the canister drop was not repeated by the player
        // break.
        helper.assertTrue(cans == 2, "the two whole canisters drop once, got " + cans);
        // Clears the area so the creative break below is judged only on its own drops.
        for (var e : level.getEntitiesOfClass(ItemEntity.class, area)) e.discard();

        // Kreativ: ein Controlleritem mit Rest.
        var again = buildPlant(helper, EXTRACTION, Direction.NORTH, "");
        // 120 mB is below one canister, so the creative break has no canisters to drop, only the
        // rest.
        again.receiveSolvent(120, false);
        ServerPlayer creative = freshPlayer(helper, "plant_creative");
        // Both the game mode and instabuild are set, so the break follows the creative path.
        creative.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        creative.getAbilities().instabuild = true;
        helper.assertTrue(creative.gameMode.destroyBlock(at), "the creative player breaks the controller");
        var loot = level.getEntitiesOfClass(ItemEntity.class, area).stream()
                .map(ItemEntity::getItem)
                .filter(s -> s.is(ModBlocks.EXTRACTION_PLANT.get().asItem())).toList();
        // Exactly one stack, holding one item, with the rest component equal to 120.
        helper.assertTrue(loot.size() == 1 && loot.get(0).getCount() == 1
                        && Integer.valueOf(120).equals(loot.get(0).get(ModComponents.SOLVENT_REST.get())),
                "creative: one controller item with the rest of 120");
        helper.succeed();
    }

    /**
     * Reactor explosions: off per config by default and never destroying blocks.
     * With the config on, a deliberately badly run reactor (the cooler without
     * water) blasts now and then — and even that blast takes no block along.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void reactorExplosionsAreOffByDefaultAndNeverHarmBlocks(GameTestHelper helper) {
        var level = helper.getLevel();
        // Checked before anything is changed, so this confirms the default that ships.
        helper.assertTrue(!Config.REACTOR_EXPLOSIONS.get(), "off by default");
        var old = Config.REACTOR_EXPLOSIONS.get();
        // Absolute position of a glass block three blocks east of the controller. It is used to
        // check that the blast leaves nearby blocks alone.
        var glass = helper.absolutePos(PLANT_AT).east(3);
        helper.setBlock(PLANT_AT.east(3), Blocks.GLASS); // ein Block neben dem Reaktor
        try {
            var dry = buildPlant(helper, REACTOR, Direction.NORTH, "K"); // Kuehler ohne Wasser
            // The "K" part built without water counts as misuse, and that is the condition for a
            // blast to be possible at all.
            helper.assertTrue(dry.misused(), "a cooler without water is misuse");
            // Dauerbetrieb im Miss-Modus, Config zuerst aus, dann an
            for (int i = 0; i < 120; i++) {
                // Each round restores power and refills the inputs with the two add calls, then
                // advances 30 × 60 = 1800 ticks. 120 rounds make 216000 ticks of misuse.
                power(dry);
                dry.add(0, 0, 2);
                dry.add(1, 0, 1);
                dry.advance(30 * 60);
            }
            // The blast counter must stay at 0 for the whole first phase while the config is off.
            helper.assertTrue(dry.blasts() == 0, "with the config off nothing ever blasts, got " + dry.blasts());
            // The same 120 rounds are now run with explosions allowed. Whether any blast happens
            // is left to the plant, so the test only asks for more than zero.
            Config.REACTOR_EXPLOSIONS.set(true);
            for (int i = 0; i < 120; i++) {
                power(dry);
                dry.add(0, 0, 2);
                dry.add(1, 0, 1);
                dry.advance(30 * 60);
            }
            helper.assertTrue(dry.blasts() > 0, "with the config on a badly run reactor blasts now and then");
            // The reactor must still be formed and the controller block still in place after the
            // blasts.
            helper.assertTrue(dry.formed() && level.getBlockState(helper.absolutePos(PLANT_AT)).is(ModBlocks.LAB_REACTOR.get()),
                    "the blast harms no block of the reactor");
            helper.assertTrue(level.getBlockState(glass).is(Blocks.GLASS), "nor one beside it");
        } finally {
            // Puts the global config value back even when an assertion failed.
            Config.REACTOR_EXPLOSIONS.set(old);
        }
        helper.succeed();
    }

    /**
     * Cutting stretches the pile and lowers the grade, cut and uncut never share
     * a pan, and an empty pan forgets the mark.
     */
    @GameTest(template = "gametest_platform")
    public static void cuttingStretchesThePile(GameTestHelper helper) {
        // Here and in the tests below, the second argument of add is the grade: 0 standard, 1
        // good, 2 premium, 3 top.
        var scale = scaleAt(helper, new BlockPos(2, 1, 2));

        helper.assertTrue(scale.cutPile() == -1, "nothing on the pan, nothing to cut");
        scale.add(Product.WEED, 0, 3);
        // Mindestens eine Einheit mehr.
        helper.assertTrue(scale.cutPile() == 1 && scale.buds() == 4, "three become four (at least one unit more)");
        // StandardWare ist geschnitten, aber ohne Sprung nach unten.
        helper.assertTrue(scale.isCut() && scale.grade() == 0, "standard stays standard, but it is cut");
        // StandardWare wird nur einmal gestreckt.
        helper.assertTrue(scale.cutPile() == -3, "standard ware is cut only once");
        // A cut pile refuses uncut goods with the same -3 code that cutPile returns at the
        // standard floor.
        helper.assertTrue(scale.add(Product.WEED, 0, 1) == -3, "uncut goods do not mix with it");
        // The extra true marks the added goods as cut, so they mix in and 1 is returned.
        helper.assertTrue(scale.add(Product.WEED, 0, 1, true) == 1, "cut goods do");
        // 4 + 1 = 5 takes everything, and an empty pan loses the cut mark.
        scale.take(5);
        helper.assertTrue(!scale.isCut(), "an empty pan forgets the mark");

        // Top -> Premium, um ein Drittel gestreckt.
        scale.add(Product.WEED, 3, 12);
        // The added share is rounded down: 12 × 0.33 = 3.96, which gives 3, so 12 + 3 = 15. With 3
        // units, 3 × 0.33 = 0.99 rounds down to 0, which is why at least one unit is added.
        helper.assertTrue(scale.cutPile() == 3 && scale.buds() == 15 && scale.grade() == 2,
                "12 + a third (config default 33 %) = 15, one grade down");
        // Die Beutel tragen die Markierung und die niedrigere Stufe.
        var bags = scale.packUp(64);
        // packUp takes up to 64 and returns all 15 units as bags carrying the cut mark and grade
        // 2.
        helper.assertTrue(bags.getCount() == 15 && Brand.isCut(bags) && Grade.of(bags) == 2,
                "the bags carry the mark and the lower grade");
        helper.assertTrue(!scale.isCut() && scale.buds() == 0, "and the pan is empty and plain again");

        // Die ganze Leiter hinunter bis Standard.
        scale.add(Product.WEED, 3, 12);
        // Each cut takes one grade: 15 × 0.33 = 4.95 gives 4, making 19. Then 19 × 0.33 = 6.27
        // gives 6, making 25.
        helper.assertTrue(scale.cutPile() == 3 && scale.grade() == 2, "top -> premium, 15");
        helper.assertTrue(scale.cutPile() == 4 && scale.buds() == 19 && scale.grade() == 1, "premium -> good, 19");
        helper.assertTrue(scale.cutPile() == 6 && scale.buds() == 25 && scale.grade() == 0, "good -> standard, 25");
        helper.assertTrue(scale.cutPile() == -3, "standard is the floor");

        // Ein voller Stapel nimmt nicht auf.
        scale.take(25);
        // A full pan holds 64 units, so no cut can add anything, and cutPile returns 0.
        scale.add(Product.WEED, 1, 64);
        helper.assertTrue(scale.cutPile() == 0, "a full pan has no room for more");
        helper.succeed();
    }

    /**
     * The brand stamp brands the scale: no name, no brand; named and stamped, the
     * brand goes onto the bags with the player as owner; sneaking takes it off;
     * and branded and plain packs never stack together.
     */
    @GameTest(template = "gametest_platform")
    public static void stampBrandsThePacks(GameTestHelper helper) {
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        scale.add(Product.WEED, 1, 10);
        // Packs 2 of the 10 units, with no brand on the scale.
        var plain = scale.packUp(2);
        helper.assertTrue(Brand.mark(plain) == null && !Brand.isCut(plain), "no brand: bags without a brand component");
        // An unbranded, uncut pack carries one component in its patch, the grade.
        helper.assertTrue(plain.getComponentsPatch().size() == 1, "just the grade, exactly as before 0.3.14");

        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        var stamp = new ItemStack(ModItems.BRAND_STAMP.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stamp);

        // The stamp has neither a name nor a brand component yet, so using it on the scale leaves
        // the brand null.
        helper.useBlock(pos, player); // ohne Namen: keine Marke
        helper.assertTrue(scale.brand() == null, "an unnamed stamp brands nothing");

        // The scale's brand takes its name from the stamp's custom name, its colour from the BRAND
        // component and its owner from the player who uses it. The component's empty name and
        // NOBODY owner do not end up in the result.
        stamp.set(DataComponents.CUSTOM_NAME, Component.literal("Test Brand"));
        stamp.set(ModComponents.BRAND.get(), new BrandMark("", 5, BrandMark.NOBODY));
        helper.useBlock(pos, player); // drauf
        helper.assertTrue(scale.brand() != null
                        && scale.brand().name().equals("Test Brand")
                        && scale.brand().colour() == 5
                        && scale.brand().owner().equals(player.getUUID()),
                "name, colour and the player as owner");
        var branded = scale.packUp(2);
        helper.assertTrue(branded.getCount() == 2 && Brand.mark(branded) != null
                && Brand.mark(branded).owner().equals(player.getUUID()), "the packs carry the brand");
        // The brand component makes the two packs differ, so they cannot stack.
        helper.assertTrue(!ItemStack.isSameItemSameComponents(branded, plain), "branded and plain packs do not stack");
        // Packing again under the same brand gives identical components, so these packs do stack.
        var again = scale.packUp(2);
        helper.assertTrue(ItemStack.isSameItemSameComponents(branded, again), "same brand, same stack");

        // Sneaking while using the stamp removes the brand instead of setting it.
        player.setShiftKeyDown(true);
        helper.useBlock(pos, player); // Marke ab
        helper.assertTrue(scale.brand() == null, "sneaking with the stamp takes the brand off");
        helper.succeed();
    }

    /**
     * The cutting agent used on the scale stretches the pile one grade down per use,
     * does nothing on an empty pan and is not used on a pile already at standard.
     */
    @GameTest(template = "gametest_platform")
    public static void cuttingAgentIsUsedOnTheScale(GameTestHelper helper) {
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        var player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Three units of agent in hand. The count of this same stack object is read back after
        // each use.
        var agent = new ItemStack(ModItems.CUTTING_AGENT.get(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, agent);

        // On an empty pan nothing can be cut, so no agent is used.
        helper.useBlock(pos, player); // leere Waage zaehlt nicht
        helper.assertTrue(agent.getCount() == 3, "an empty pan: the agent is not used up");

        scale.add(Product.WEED, 2, 6);
        // Premium 6: 6 × 0.33 = 1.98 rounds down to 1, giving 7 at good, and one agent is used.
        helper.useBlock(pos, player); // Premium -> Gut: 6 + 1 = 7
        helper.assertTrue(agent.getCount() == 2 && scale.buds() == 7 && scale.grade() == 1 && scale.isCut(),
                "6 + 1 = 7, premium to good, one agent used");
        // Good 7: 7 × 0.33 = 2.31 rounds down to 2, giving 9 at standard.
        helper.useBlock(pos, player); // Gut -> Standard: 9
        helper.assertTrue(agent.getCount() == 1 && scale.buds() == 9 && scale.grade() == 0,
                "AP16: cut again, good to standard");
        // At standard, cutPile has nothing left to do, so the agent count stays at 1.
        helper.useBlock(pos, player); // Standard ist gestreckt: kein zweiter Gang
        helper.assertTrue(agent.getCount() == 1, "a pile cut down to standard takes no more agent");
        helper.succeed();
    }

    /**
     * The scale saves its brand and cut pile across a restart, and an old
     * save (no keys) loads as before: no brand, not cut.
     */
    @GameTest(template = "gametest_platform")
    public static void scaleSavesBrandAndCut(GameTestHelper helper) {
        var level = helper.getLevel();
        var pos = new BlockPos(2, 1, 2);
        var scale = scaleAt(helper, pos);
        // Saved before any brand or cut, so the tag must contain neither the "Brand" key nor the
        // "Cut" key.
        var clean = scale.saveWithoutMetadata(level.registryAccess());
        helper.assertTrue(!clean.contains("Brand") && !clean.contains("Cut"),
                "a plain scale saves exactly as before: " + clean);

        UUID owner = UUID.randomUUID();
        scale.setBrand(new BrandMark("Test Brand", 11, owner));
        // 9 good units: 9 × 0.33 = 2.97 rounds down to 2, so the cut below gives 11 at standard.
        scale.add(Product.SHROOMS, 1, 9);
        scale.cutPile(); // gestreckt: 9 + 2 = 11, Gut -> Standard
        var saved = scale.saveWithoutMetadata(level.registryAccess());
        // A new block entity at BlockPos.ZERO that is not in the world. It only needs the scale's
        // block state to load the tag.
        var loaded = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(pos)));
        loaded.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(loaded.brand() != null && loaded.brand().equals(new BrandMark("Test Brand", 11, owner)),
                "the brand is back");
        helper.assertTrue(loaded.isCut() && loaded.buds() == 11 && loaded.grade() == 0, "and the cut pile (9 + 2)");

        // With both keys removed, the tag must load with no brand and not cut, while the 11 units
        // stay.
        saved.remove("Brand");
        saved.remove("Cut");
        var old = new ScaleBlockEntity(BlockPos.ZERO, level.getBlockState(helper.absolutePos(pos)));
        old.loadWithComponents(saved, level.registryAccess());
        helper.assertTrue(old.brand() == null && !old.isCut() && old.buds() == 11,
                "no keys: no brand, not cut");
        helper.succeed();
    }

}
