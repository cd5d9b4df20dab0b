/*
 * Game tests for the streettrade mod check its rules directly through the mod's static APIs. Each
 * test builds its own players, citizens, structures or block entities and asserts with
 * GameTestHelper, and no state is shared between tests. Migration tests poll with succeedWhen,
 * because converting a saved old-form figure takes effect after spawning. The damage and supplier
 * tests kill citizens and check what survives the death. The block entity tests are built detached
 * at BlockPos.ZERO, so only their counting and their NBT save and load round trip are exercised.
 */
package com.obnerel.streettrade.gametest;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.dealer.Dealer;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.people.StreetPeople;
import com.obnerel.streettrade.police.PoliceStation;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.supplier.Supplier;
import com.obnerel.streettrade.supplier.SupplierCatalog;
import com.obnerel.streettrade.supplier.SupplierType;
import com.obnerel.streettrade.village.StructurePlacer;
import com.obnerel.streettrade.village.VillageResidents;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder namespace is where the framework looks up templates; with prefixing off,
 * "gametest_platform" is used as written instead of being prefixed with the class name.
 */
@GameTestHolder("streettrade")
@PrefixGameTestTemplate(false)
public final class StreetTradeGameTests {

    /**
     * A dealer saved in the old form becomes a citizen dealer. His owner, stash,
     * takings and first name travel over.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 100)
    public static void oldDealerKeepsHisStash(GameTestHelper helper) {
        // A mock player supplies a real UUID, so the owner stored in the tag can be compared after
        // migration.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // The tag is built by hand in the old saved form, with distinct values per key so each
        // assertion can tell a carried-over field from a default.
        CompoundTag old = new CompoundTag();
        old.putUUID("Owner", owner.getUUID());
        old.putString("OwnerName", "Boss");
        old.putString("FirstName", "Kalle");
        old.putLong("Home", bell(helper).asLong());
        old.putInt("CutPercent", 30);
        old.putLong("Takings", 1234L);
        old.putInt("Sales", 5);
        ListTag stash = new ListTag();
        // ItemStack.save needs the level's registry access to write item components, so the stash
        // entry is encoded the same way a real save would be.
        stash.add(new ItemStack(ModItems.WEED_BAG.get(), 3).save(helper.getLevel().registryAccess()));
        old.put("Stash", stash);
        // The figure is spawned from the tag at relative (5, 1, 5); the conversion to a citizen is
        // what the polled check waits for.
        oldFigure(helper, "dealer", old, new BlockPos(5, 1, 5));
        // succeedWhen reruns the block every tick until every assert passes, and fails at the
        // 100-tick timeout, so the migration may finish on any tick before then.
        helper.succeedWhen(() -> {
            CitizenEntity dealer = onlyCitizen(helper, StreetPeople.DEALER);
            helper.assertTrue(dealer != null, "the dealer is a citizen now");
            helper.assertTrue(owner.getUUID().equals(Dealer.owner(dealer)), "same owner");
            // One saved stack of 3 weed bags must arrive as 3 stash units.
            helper.assertTrue(Dealer.stashUnits(dealer) == 3, "same goods");
            helper.assertTrue(Dealer.takings(dealer) == 1234L, "same takings");
            helper.assertTrue(StreetPeople.firstName(dealer).equals("Kalle"), "same first name");
        });
    }

    /** The customer is not migrated: it is removed and the spawner sends new ones. */
    @GameTest(template = "gametest_platform", timeoutTicks = 100)
    public static void oldCustomerIsLetGo(GameTestHelper helper) {
        // An empty tag is enough here, since only the removal of the entity is checked, not any
        // carried data.
        Entity old = oldFigure(helper, "customer", new CompoundTag(), new BlockPos(5, 1, 5));
        helper.succeedWhen(() -> helper.assertTrue(old.isRemoved(),
                "the old customer leaves, the spawner sends new ones"));
    }

    /**
     * Only his owner can hurt a hired dealer. Fire, lava, a wolf, a fall or a
     * stranger do nothing; killed by his owner he drops his stash.
     */
    @GameTest(template = "gametest_platform")
    public static void onlyTheOwnerCanHurtHisDealer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // The citizen is spawned as a customer and hired afterwards, so the protection tested
        // below comes from Dealer.hire and not from how he was spawned.
        CitizenEntity dealer = person(helper, StreetPeople.CUSTOMER, new BlockPos(5, 1, 5));
        Dealer.hire(dealer, owner, StreetPeople.firstName(dealer), 20);
        Dealer.stock(dealer, new ItemStack(ModItems.WEED_BAG.get(), 3));
        // Health is captured before any hit, so the equality check below catches even partial
        // damage that does not kill.
        float full = dealer.getHealth();
        // A real wolf is spawned because mobAttack needs a living attacker as its source.
        Wolf wolf = (Wolf) helper.spawn(EntityType.WOLF, new BlockPos(8, 1, 5));
        // Each source deals 50, so any one of them getting through would show up as lost health.
        dealer.hurt(level.damageSources().inFire(), 50f);
        dealer.hurt(level.damageSources().lava(), 50f);
        dealer.hurt(level.damageSources().onFire(), 50f);
        dealer.hurt(level.damageSources().mobAttack(wolf), 50f);
        dealer.hurt(level.damageSources().playerAttack(stranger), 50f);
        dealer.hurt(level.damageSources().fall(), 50f);
        helper.assertTrue(dealer.isAlive() && dealer.getHealth() == full,
                "fire, lava, a wolf, a fall or a stranger do nothing to him");
        helper.assertTrue(Dealer.stashUnits(dealer) == 3, "and he still carries everything");
        // The owner's hit uses 1000 so the kill does not depend on the dealer's maximum health.
        dealer.hurt(level.damageSources().playerAttack(owner), 1000f);
        helper.assertTrue(!dealer.isAlive(), "his owner can");
        // Weed bag item entities are gathered within 4 blocks of the dealer's spot and their
        // counts summed, because the drop may be split into several entities; 3 matches what was
        // stocked.
        int dropped = level.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(helper.absolutePos(new BlockPos(5, 1, 5))).inflate(4.0),
                        item -> item.getItem().is(ModItems.WEED_BAG.get()))
                .stream().mapToInt(item -> item.getItem().getCount()).sum();
        helper.assertTrue(dropped == 3, "killed by his owner he drops the goods (" + dropped + ")");
        helper.succeed();
    }

    /**
     * Killing a supplier frees his post but keeps his book: the successor takes
     * it over, the regular keeps her standing and the killer stays burned.
     */
    @GameTest(template = "gametest_platform")
    public static void killingASupplierWipesNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player regular = helper.makeMockPlayer(GameType.SURVIVAL);
        Player killer = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos bell = bell(helper);
        VillageResidents residents = VillageResidents.get(level);
        // The farmer is registered as holder of the seeds post at this bell, which is what his
        // death must free again.
        CitizenEntity farmer = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(5, 1, 5));
        Supplier.setVillage(farmer, bell);
        residents.fill(SupplierType.SEEDS.post(), bell, farmer.getUUID());
        // The book maps each player's UUID string to a tab. The regular has Spent 50000 and
        // already got her starter gift.
        CompoundTag book = new CompoundTag();
        CompoundTag tab = new CompoundTag();
        tab.putLong("Spent", 50000L);
        tab.putBoolean("Starter", true);
        book.put(regular.getStringUUID(), tab);
        // The killer's tab holds only the Starter flag, so his burned status can only come from
        // the kill itself.
        CompoundTag burned = new CompoundTag();
        burned.putBoolean("Starter", true);
        book.put(killer.getStringUUID(), burned);
        Supplier.adopt(farmer, book);
        // The kill is dealt by the killer's player attack, which is the source the supplier's
        // death handling checks against.
        farmer.hurt(level.damageSources().playerAttack(killer), 1000f);
        helper.assertTrue(!farmer.isAlive(), "the farmer is dead");
        // Death leaves no holder on the post but parks the book with the residents for the bell.
        helper.assertTrue(residents.holder(SupplierType.SEEDS.post(), bell) == null, "his post is free");
        helper.assertTrue(residents.hasBook(SupplierType.SEEDS.post(), bell), "his book waits for the next one");
        CitizenEntity successor = person(helper, Supplier.role(SupplierType.SEEDS), new BlockPos(8, 1, 5));
        Supplier.setVillage(successor, bell);
        // Filling the post alone does not move the book; the assertions below show the hand-over
        // only after Supplier.tick has run for the successor.
        residents.fill(SupplierType.SEEDS.post(), bell, successor.getUUID());
        Supplier.tick(level, successor);
        helper.assertTrue(!residents.hasBook(SupplierType.SEEDS.post(), bell), "the successor took the book");
        // The regular's level is recomputed from her 50000 spent via SupplierCatalog.levelFor, so
        // the standing follows the spending carried in the book, not a stored level.
        helper.assertTrue(Supplier.relationship(successor, regular).level()
                        == SupplierCatalog.levelFor(50000L),
                "the regular keeps her standing");
        helper.assertTrue(Supplier.relationship(successor, killer).burned(),
                "the killer is burned with the successor");
        // The Starter flag comes along too, so the killer cannot collect the starter gift again
        // from the new supplier.
        helper.assertTrue(Supplier.relationship(successor, killer).gotStarter(),
                "and gets no second gift");
        helper.succeed();
    }

    /**
     * The desk lies on free floor inside the station for each tested rotation,
     * and is found again from the origin.
     */
    @GameTest(template = "gametest_platform")
    public static void deskOfficerStandsInTheOffice(GameTestHelper helper) {
        // The station is placed and checked again for each rotation, so a desk offset that is
        // right only unrotated would fail on the CLOCKWISE_90 pass.
        for (Rotation rotation : java.util.List.of(Rotation.NONE, Rotation.CLOCKWISE_90)) {
            ServerLevel level = helper.getLevel();
            StructureTemplate station = level.getStructureManager()
                    .get(ResourceLocation.fromNamespaceAndPath("streettrade", "police_station"))
                    .orElseThrow();
            // Entities are ignored so that placing the template spawns nothing that could stand on
            // the desk spot.
            net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
                    new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                            .setRotation(rotation).setIgnoreEntities(true);
            // alignTo turns the test-relative corner (1, 0, 1) into a world origin for these
            // settings, and that origin is used both for placing and for locating the desk.
            BlockPos origin = StructurePlacer.alignTo(station, settings,
                    helper.absolutePos(new BlockPos(1, 0, 1)));
            // Flag 2 sends the block changes to clients without neighbour updates.
            station.placeInWorld(level, origin, origin, settings, level.getRandom(), 2);
            // Placed.local maps the desk's template position through the origin and rotation into
            // a world position.
            BlockPos desk = new StructurePlacer.Placed(origin, settings, station)
                    .local(PoliceStation.DESK_IN_TEMPLATE);
            helper.assertTrue(StructurePlacer.standable(level, desk),
                    rotation + ": the desk " + desk + " is free floor");
            // A grass block under the spot would mean the desk landed outside on the lawn rather
            // than on the station floor.
            helper.assertTrue(!level.getBlockState(desk.below()).is(Blocks.GRASS_BLOCK),
                    rotation + ": inside, not on the lawn");
            // findDesk has only the origin, so it must reach the same position on its own as the
            // placement-based computation above.
            helper.assertTrue(desk.equals(PoliceStation.findDesk(level, origin)),
                    rotation + ": found again from the origin");
        }
        helper.succeed();
    }

    /** Tending steps map onto grades, scaled by how many steps a plant has. */
    @GameTest(template = "gametest_platform")
    public static void gradeStepsAreScaled(GameTestHelper helper) {
        // Worked table: with 2 steps, 0, 1 and 2 give grades 0, 1 and 3; with 3 steps, 1, 2 and 3
        // give 0, 1 and 3. The top step gives 3 and the step below it gives 1.
        helper.assertTrue(Grade.fromSteps(0, 2) == 0 && Grade.fromSteps(1, 2) == 1 && Grade.fromSteps(2, 2) == 3,
                "grow box: 0, 1, 2 of 2");
        helper.assertTrue(Grade.fromSteps(1, 3) == 0 && Grade.fromSteps(2, 3) == 1 && Grade.fromSteps(3, 3) == 3,
                "coca: 1, 2, 3 of 3");
        // The same TENDED value of 2 is full tending for the grow box (grade 3) but only 2 of 3
        // for coca (grade 1), which shows the scaling per plant.
        BlockState growBox = ModBlocks.GROW_BOX.get().defaultBlockState()
                .setValue(GrowBoxBlock.TENDED, 2);
        BlockState coca = ModBlocks.COCA_CROP.get().defaultBlockState()
                .setValue(CocaCropBlock.TENDED, 2);
        helper.assertTrue(GrowBoxBlock.gradeOf(growBox) == 3 && CocaCropBlock.gradeOf(coca) == 1,
                "block states grade as the table says");
        helper.succeed();
    }

    /** A rack trims its branches with their grade; the grades survive a reload. */
    @GameTest(template = "gametest_platform")
    public static void rackTrimKeepsGrade(GameTestHelper helper) {
        BlockState state = ModBlocks.DRYING_RACK.get().defaultBlockState();
        // The rack is built without a level, so only its hanging, drying and trim bookkeeping and
        // its NBT are exercised.
        DryingRackBlockEntity rack = new DryingRackBlockEntity(BlockPos.ZERO, state);
        // The trailing 2 hangs a graded branch; the three-argument call below hangs a standard
        // one, which gives trim of two grades.
        rack.hang(2, 0L, 10L, 2);
        rack.hang(1, 0L, 10L);
        // Taking at time 10,000,000, far past the 10 ticks given at hanging, makes sure both
        // branches count as dry.
        rack.takeDryGraded(10_000_000L, DryingRackBlockEntity.CAPACITY, -1);
        helper.assertTrue(rack.trimCount(2) > 0 && rack.trimCount(0) > 0 && rack.topTrimGrade() == 2,
                "trim follows the branch grade");
        // Saving without metadata gives only the block entity's own data, which is then loaded
        // into a fresh rack.
        CompoundTag tag = rack.saveWithoutMetadata(helper.getLevel().registryAccess());
        DryingRackBlockEntity loaded = new DryingRackBlockEntity(BlockPos.ZERO, state);
        loaded.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(loaded.trimCount(2) == rack.trimCount(2), "and survives a reload");
        // The total is kept from the reloaded rack, before TrimGrades is removed from the tag, so
        // the old-form load can be compared against it.
        int total = loaded.trimCount();
        // Removing TrimGrades gives a tag like one saved before grades existed; all trim must then
        // load as grade 0 and the total must not change.
        tag.remove("TrimGrades");
        DryingRackBlockEntity oldRack = new DryingRackBlockEntity(BlockPos.ZERO, state);
        oldRack.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(oldRack.trimCount() == total && oldRack.trimCount(0) == total,
                "an old rack holds only standard trim");
        helper.succeed();
    }

    /**
     * The sieve counts buds by strain, shakes a seed out when a strain's batch
     * is full, and keeps its counts across a reload.
     */
    @GameTest(template = "gametest_platform")
    public static void sieveShakesSeedsOfTheirStrain(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        int needed = SieveBlockEntity.budsPerSeed();
        // Both the current value and the config default must be 12, so the counts below (12, 11,
        // 23) hold only while the setting is untouched.
        helper.assertTrue(needed == 12
                        && com.obnerel.streettrade.Config.SEEDS_BUDS_PER_SEED.getDefault() == 12,
                "twelve buds make a seed by default");
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twelve buds of grade 2 and strain 3 make exactly one full batch.
        ItemStack bud = com.obnerel.streettrade.crop.Strain.with(
                Grade.with(new ItemStack(ModItems.WEED_BUD.get(), needed), 2), 3);
        helper.assertTrue(sieve.addStack(bud, needed) == needed, "fresh buds go on the screen");
        // Eleven standard buds of strain 2 are one short of a seed.
        ItemStack second = com.obnerel.streettrade.crop.Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), needed - 1), 2);
        helper.assertTrue(sieve.addStack(second, needed - 1) == needed - 1, "of a second strain too");
        // The load is 12 + 11 = 23, and fresh(3, 2) reads by strain, then grade.
        helper.assertTrue(sieve.load() == 2 * needed - 1 && sieve.fresh(3, 2) == needed,
                "counted by strain and grade");
        // Shaking turns strain 3's full batch into one seed, moves strain 2's 11 buds into its
        // seed counter, and gives no kief from fresh buds.
        SieveBlockEntity.Shaken shaken = sieve.shake(64);
        helper.assertTrue(shaken.seeds()[3] == 1 && shaken.seedCount() == 1 && shaken.kiefGrams() == 0,
                "exactly one seed, of strain 3, and no kief from fresh buds");
        helper.assertTrue(sieve.fresh() == 0 && sieve.seedCount(2) == needed - 1 && sieve.seedCount(3) == 0,
                "strain 2 waits one bud short of its seed");
        // seedStacks turns the per-strain seed array into item stacks. The seed carries its strain
        // but grade 0, whatever the bud grade was.
        var stacks = SieveBlockEntity.seedStacks(shaken.seeds());
        helper.assertTrue(stacks.size() == 1 && stacks.get(0).is(ModItems.WEED_SEED.get())
                        && stacks.get(0).getCount() == 1
                        && com.obnerel.streettrade.crop.StrainSeedItem.strainOf(stacks.get(0)) == 3
                        && Grade.of(stacks.get(0)) == 0,
                "a seed of the strain, the grade does not carry over");
        // A plain bud counts under strain 0, grade 0, which is what fresh(0, 0) checks after the
        // reload.
        sieve.addStack(new ItemStack(ModItems.WEED_BUD.get(), 1), 1);
        CompoundTag tag = sieve.saveWithoutMetadata(registries);
        helper.assertTrue(tag.contains("FreshBuds") && tag.contains("SeedCount"), "the new keys");
        SieveBlockEntity loaded = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        loaded.loadWithComponents(tag, registries);
        helper.assertTrue(loaded.seedCount(2) == needed - 1 && loaded.fresh(0, 0) == 1,
                "counts survive a reload");
        // Adding one strain 2 bud to the reloaded count of 11 reaches 12, so the next shake gives
        // that strain's seed.
        loaded.addStack(com.obnerel.streettrade.crop.Strain.with(
                new ItemStack(ModItems.WEED_BUD.get(), 1), 2), 1);
        helper.assertTrue(loaded.shake(64).seeds()[2] == 1, "the twelfth bud of strain 2 gives its seed");

        // A saved sieve with huge counts over forty genotypes is cut down on load
        CompoundTag pile = new CompoundTag();
        net.minecraft.nbt.ListTag geneSeedCount = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < 40; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Strain", 9 + i % 4);
            entry.putInt("Genes", new com.obnerel.streettrade.crop.Genes(1 + i % 10, 1 + i / 10, 1, 1, 1).pack());
            entry.putInt("Count", 1000);
            geneSeedCount.add(entry);
        }
        pile.put("GeneSeedCount", geneSeedCount);
        pile.putIntArray("SeedCount", new int[]{500, 500});
        SieveBlockEntity breeder = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        breeder.loadWithComponents(pile, registries);
        helper.assertTrue(breeder.bestSeedCount() <= needed - 1
                        && breeder.leftoverKinds() <= 16
                        && breeder.seedCount(0) == needed - 1,
                "one seed short at most, few kinds: " + breeder.bestSeedCount()
                        + "/" + breeder.leftoverKinds());

        // Many bred buds of one strain: the kinds are folded, no bud is lost
        SieveBlockEntity mixed = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twenty-four distinct genotypes of strain 2, one bud each, are more kinds than the 16
        // allowed, so the sieve has to fold them.
        int kinds = 24;
        for (int i = 0; i < kinds; i++) {
            ItemStack brood = com.obnerel.streettrade.crop.Genes.with(
                    com.obnerel.streettrade.crop.Strain.with(
                            new ItemStack(ModItems.WEED_BUD.get(), 1), 2),
                    new com.obnerel.streettrade.crop.Genes(
                            1 + i % 10, 1 + i / 10, 2, 1, 1));
            helper.assertTrue(mixed.addStack(brood, 1) == 1, "bred bud " + i + " goes on");
        }
        mixed.shake(64);
        // seedCount(2) must still equal 24 after folding, so merging kinds never drops a bud.
        helper.assertTrue(mixed.leftoverKinds() <= 16
                        && mixed.seedCount(2) == kinds,
                "kinds folded, no bud lost: " + mixed.leftoverKinds() + ", " + mixed.seedCount(2));

        // Plain buds give a plain seed without components
        SieveBlockEntity classic = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // Twelve buds without strain or genes must give a seed equal to a fresh default WEED_SEED,
        // components included.
        classic.addStack(new ItemStack(ModItems.WEED_BUD.get(), needed), needed);
        var plain = SieveBlockEntity.seedStacks(classic.shake(64).seeds());
        helper.assertTrue(plain.size() == 1
                        && ItemStack.isSameItemSameComponents(plain.get(0),
                                new ItemStack(ModItems.WEED_SEED.get())),
                "a classic seed carries no component");

        // The buds for one seed must cost more than the dearest bought seed
        long worstOffer = 0;
        for (var offer : SupplierCatalog.SEEDS) {
            if (offer.item().get() == ModItems.WEED_SEED.get()) {
                worstOffer = Math.max(worstOffer, offer.cents() / offer.count());
            }
        }
        // perBud is the price of a full batch of buds at the lowest weed price, which must beat
        // buying the seed outright.
        long perBud = (long) needed * com.obnerel.streettrade.trade.Product.WEED.minCents();
        helper.assertTrue(worstOffer > 0 && perBud > worstOffer,
                "buds for a seed (" + perBud + ") cost more than a bought seed (" + worstOffer + ")");
        helper.succeed();
    }

    /** Sieve and press hand the grades of the crop through to the hash. */
    @GameTest(template = "gametest_platform")
    public static void sieveAndPressKeepGrades(GameTestHelper helper) {
        RegistryAccess registries = helper.getLevel().registryAccess();
        SieveBlockEntity sieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        // graded buds and standard buds on the same screen
        sieve.add(true, 10, 2);
        sieve.add(true, 10);
        // siftGraded returns kief per grade index; grade 1 must stay 0 because no grade 1 material
        // was added.
        int[] kief = sieve.siftGraded(20);
        int yielded = 0;
        for (int g : kief) yielded += g;
        helper.assertTrue(kief[2] > 0 && kief[0] > 0 && kief[1] == 0 && yielded > 0,
                "each grade gives its own kief");
        CompoundTag tag = sieve.saveWithoutMetadata(registries);
        // Removing all three grade keys gives a tag like one saved before grades; everything must
        // then read as grade 0, with resin unchanged.
        tag.remove("BudGrades"); // simulate a sieve saved without grades
        tag.remove("TrimGrades");
        tag.remove("ResinGrades");
        SieveBlockEntity oldSieve = new SieveBlockEntity(BlockPos.ZERO,
                ModBlocks.SIEVE.get().defaultBlockState());
        oldSieve.loadWithComponents(tag, registries);
        helper.assertTrue(oldSieve.buds(0) == oldSieve.buds()
                        && oldSieve.resinTenths() == sieve.resinTenths(),
                "an old sieve reads as standard");

        HashPressBlockEntity press = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        // Three kief of grade 3 and two standard kief go in, and hash indices 3 and 0 must come
        // out as 3 and 2.
        press.addKief(3, 3);
        press.addKief(2); // standard kief tops it up
        // The press starts at time 0 with 10 as its duration argument, and is saved while
        // pressing, so the grades must survive a reload mid-press.
        helper.assertTrue(press.start(0L, 10L), "press starts");
        CompoundTag pressTag = press.saveWithoutMetadata(registries);
        HashPressBlockEntity loaded = new HashPressBlockEntity(BlockPos.ZERO,
                ModBlocks.HASH_PRESS.get().defaultBlockState());
        loaded.loadWithComponents(pressTag, registries);
        // Taking at 10,000,000 is far past the end of the press, so the finished hash is read per
        // grade.
        int[] hash = loaded.takeHashGraded(10_000_000L);
        helper.assertTrue(hash[3] == 3 && hash[0] == 2, "hash keeps the grade across a reload");
        helper.succeed();
    }
}
