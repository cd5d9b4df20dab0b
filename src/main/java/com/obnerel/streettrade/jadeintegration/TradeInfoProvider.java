/*
 * Builds the block tooltip lines that Jade shows for the mod's crops and devices. Crops, grow
 * boxes and coca are read straight from the block state and level on the client. Devices work in
 * two halves: appendServerData runs on the server and writes a Kind number plus that device's
 * readings into a CompoundTag. appendTooltip then passes that tag to deviceLines, which switches
 * on Kind and turns the same keys back into translated lines. Any key one half writes must be read
 * under the same name and type by the other half.
 */
package com.obnerel.streettrade.jadeintegration;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.brand.Brand;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.brand.Reputation;
import com.obnerel.streettrade.coca.CocaCropBlock;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.GenesText;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.WeedCropBlock;
import com.obnerel.streettrade.drying.DryingRackBlockEntity;
import com.obnerel.streettrade.dryroom.DryRoomBlockEntity;
import com.obnerel.streettrade.greenhouse.GreenhouseBlockEntity;
import com.obnerel.streettrade.hash.HashPressBlockEntity;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.lab.PillPressBlockEntity;
import com.obnerel.streettrade.mix.MixData;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.mix.MixingTableBlockEntity;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.packing.ScaleBlockEntity;
import com.obnerel.streettrade.plant.PlantBlockEntity;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.quality.GradedItem;
import com.obnerel.streettrade.shrooms.GrowBoxBlock;
import com.obnerel.streettrade.station.StationBlock;
import com.obnerel.streettrade.station.StationBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** One provider for crops and all the mod's devices; devices send their state from the server. */
public class TradeInfoProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {
    /**
     * The single shared instance that is registered with Jade; the private constructor keeps it
     * the only one.
     */
    public static final TradeInfoProvider INSTANCE = new TradeInfoProvider();
    /**
     * Names this provider to Jade and also serves as the config key that appendTooltip checks
     * before drawing anything.
     */
    public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("streettrade", "trade_info");

    private TradeInfoProvider() {
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    /**
     * Server half: the first branch whose instanceof test matches picks the device, stamps its
     * Kind and writes its readings. A block entity that matches no branch leaves the tag empty, so
     * the client finds Kind 0 and shows nothing.
     */
    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        BlockEntity be = accessor.getBlockEntity();
        // All time-based queries below take this one game-time value, so counts and minutes within
        // a single snapshot agree with each other.
        long now = accessor.getLevel().getGameTime();

        if (be instanceof GreenhouseBlockEntity house) {
            data.putInt(K_KIND, GREENHOUSE);
            // The structure's problem is only asked for when it is not formed, so a formed
            // greenhouse always takes the full-readout path.
            Structure.Problem hole = house.formed() ? null : house.problem();
            if (hole != null) {
                data.putString("Missing", GreenhouseBlockEntity.blockFor(hole.part()).getDescriptionId());
                // Sent as exactly three ints, x then y then z; the client reads at[0], at[1] and
                // at[2] without a length check.
                data.putIntArray("At", new int[] { hole.pos().getX(), hole.pos().getY(), hole.pos().getZ() });
                // Returning here means an unbuilt greenhouse sends only Kind, Missing and At, and
                // the client shows just the incomplete line.
                return;
            }
            data.putInt("Planted", house.planted());
            data.putInt("Beds", GreenhouseBlockEntity.plotLimit());
            data.putInt("Energy", house.energy());
            data.putInt("EnergyMax", GreenhouseBlockEntity.energyCapacity());
            data.putInt("Water", house.water());
            data.putInt("WaterMax", GreenhouseBlockEntity.waterCapacity());
            data.putInt("Buds", house.totalBuds());
            data.putInt("Seeds", house.totalSeeds());
            data.putBoolean("Fan", house.hasFan());
            data.putBoolean("Filter", house.hasFilter());
            putTodo(data, house.todo());
        } else if (be instanceof PlantBlockEntity plant) {
            // reactor and extraction plant share the entity; the kind tells them apart
            data.putInt(K_KIND, plant.reactor() ? REACTOR : EXTRACTION);
            // Same formed check as the greenhouse, but the missing block is looked up through the
            // plant's own kind, since reactor and extraction need different parts.
            Structure.Problem hole = plant.formed() ? null : plant.problem();
            if (hole != null) {
                data.putString("Missing", plant.kind().blockFor(hole.part()).getDescriptionId());
                data.putIntArray("At", new int[] { hole.pos().getX(), hole.pos().getY(), hole.pos().getZ() });
                return;
            }
            data.putInt("Energy", plant.energy());
            data.putInt("EnergyMax", plant.energyCapacity());
            data.putInt("Solvent", plant.solvent());
            data.putInt("SolventMax", plant.solventCapacity());
            data.putInt("Coolant", plant.coolant());
            data.putInt("CoolantMax", plant.coolantCapacity());
            data.putInt("Yield", plant.plannedYield());
            data.putInt("Waste", plant.plannedWaste());
            data.putInt("Purity", plant.purity());
            data.putInt("LastGood", plant.lastGood());
            data.putInt("LastWaste", plant.lastWaste());
            // Summed into one total; the client shows it only when it is above zero.
            data.putInt("Out", plant.count(3) + plant.count(4));
            data.putInt("Mode", plant.mode());
            // which of the optional legs are fitted, one letter each
            String optionals = plant.kind().optionals();
            StringBuilder built = new StringBuilder();
            for (char letter : optionals.toCharArray()) {
                if (plant.hasExtra(letter)) {
                    built.append(letter);
                }
            }
            data.putString("Built", built.toString());
        } else if (be instanceof DryRoomBlockEntity room) {
            // a summary over everything hung in the room
            data.putInt(K_KIND, ROOM);
            Structure.Problem hole = room.formed() ? null : room.problem();
            if (hole != null) {
                // you have to build it before there is anything to read
                data.putString("Missing", DryRoomBlockEntity.blockFor(hole.part()).getDescriptionId());
                data.putIntArray("At", new int[] { hole.pos().getX(), hole.pos().getY(), hole.pos().getZ() });
                return;
            }
            data.putInt("Total", room.total());
            data.putInt("Capacity", DryRoomBlockEntity.capacity());
            data.putInt("Ready", room.readyCount(now));
            data.putInt("Trim", room.trimCount());
            data.putBoolean("Hold", room.hold());
            long next = room.ticksUntilNextReady(now);
            // A negative wait is sent as -1, which the client treats as no upcoming batch and
            // hides the next-ready line.
            data.putInt("Minutes", next < 0 ? -1 : (int) StationBlock.minutes(next));
            // The grade of the first ready batch; the client shows it only when it is zero or
            // more.
            data.putInt("Grade", room.firstReadyGrade(now));
        } else if (be instanceof StationBlockEntity station) {
            data.putInt(K_KIND, STATION);
            data.putBoolean("Busy", station.isBusy());
            data.putBoolean("Done", station.isDone(now));
            // Converted to whole minutes here, so the client receives plain numbers and no tick
            // counts.
            data.putInt("Minutes", (int) StationBlock.minutes(station.ticksLeft(now)));
            data.putBoolean("Loaded", station.hasLoaded());
            // While it works: the batch's result. Otherwise: what the loaded input would make,
            // with the grade it would get.
            List<ItemStack> shown = station.isBusy() ? station.result() : previewGives(station);
            if (!shown.isEmpty()) {
                ItemStack first = shown.get(0);
                data.putString("Product", first.getDescriptionId());
                data.putInt("Count", first.getCount());
                // Grade is written only for graded items. While busy it is read from the result
                // stack itself; while idle it comes from the station's preview grade.
                if (first.getItem() instanceof GradedItem) {
                    data.putInt("Grade", station.isBusy() ? Grade.of(first) : station.previewGrade());
                }
            }
        } else if (be instanceof DryingRackBlockEntity rack) {
            data.putInt(K_KIND, RACK);
            // The rack reports free slots, so the number hanging is its fixed capacity minus
            // those.
            data.putInt("Hanging", DryingRackBlockEntity.CAPACITY - rack.freeSlots());
            data.putInt("Dry", rack.dryCount(now));
            data.putInt("Trim", rack.trimCount());
            // Clamped so a negative wait reads as 0 minutes. Whether anything is still drying goes
            // separately in Waiting, because 0 minutes alone cannot tell the two cases apart.
            data.putInt("Minutes", (int) StationBlock.minutes(Math.max(0, rack.ticksUntilNextDry(now))));
            data.putBoolean("Waiting", rack.ticksUntilNextDry(now) > 0);
            // the best grade now waiting to be taken off the line
            int best = -1;
            // Walks grades from 3 down to 0 and stops at the first with dry buds: with dry buds of
            // grades 1 and 2, best becomes 2. With none, it stays -1 and the grade line is hidden.
            for (int g = Grade.TOP; g >= 0 && best < 0; g--) {
                if (rack.dryCount(now, g) > 0) {
                    best = g;
                }
            }
            data.putInt("Grade", best);
        } else if (be instanceof SieveBlockEntity sieve) {
            data.putInt(K_KIND, SIEVE);
            data.putInt("Buds", sieve.buds());
            data.putInt("Trim", sieve.trim());
            data.putInt("Tenths", sieve.resinTenths());
            // Fresh is shown on its own extra line only when it is above zero.
            data.putInt("Fresh", sieve.fresh());
        } else if (be instanceof HashPressBlockEntity press) {
            data.putInt(K_KIND, PRESS);
            data.putInt("Kief", press.kief());
            data.putBoolean("Busy", press.isPressing());
            data.putInt("Minutes", (int) StationBlock.minutes(press.ticksLeft(now)));
        } else if (be instanceof PillPressBlockEntity pills) {
            data.putInt(K_KIND, PILLS);
            data.putInt("Powder", pills.powder());
            data.putInt("Charges", pills.charges());
        } else if (be instanceof ScaleBlockEntity scale) {
            data.putInt(K_KIND, SCALE);
            data.putInt("Buds", scale.buds());
            data.putInt("Grade", scale.grade());
            data.putBoolean("Cut", scale.isCut());
            BrandMark mark = scale.brand();
            // Reputation is looked up through the server level, so the brand, its colour and the
            // owner's best reputation are sent only when a mark exists and the level is a
            // ServerLevel. The owner itself is never sent.
            if (mark != null && accessor.getLevel() instanceof ServerLevel server) {
                data.putString("Brand", mark.name());
                data.putInt("Colour", mark.colour());
                data.putInt("Rep", Reputation.get(server).best(mark.owner()));
            }
        } else if (be instanceof MixingTableBlockEntity table) {
            data.putInt(K_KIND, MIXING);
            ItemStack ware = table.ware();
            if (!ware.isEmpty()) {
                // The stack is saved as a one-item copy and its real count goes in Count; the
                // client reparses the copy only to get a display name.
                data.put("Ware", ware.copyWithCount(1).save(accessor.getLevel().registryAccess()));
                data.putInt("Count", ware.getCount());
                MixData mix = Mixing.of(ware);
                // Variety is written only when the ware carries mix data. Strength and addiction
                // are still computed for any non-empty ware.
                if (mix != null) {
                    data.putString("Variety", mix.name());
                }
                data.putInt("Strength", Mixing.strength(accessor.getLevel().registryAccess(), ware));
                data.putInt("Addiction", Mixing.addiction(accessor.getLevel().registryAccess(), ware));
            }
            // Ingredient kinds and chain steps are always sent, so the client shows that line even
            // when no ware is on the table.
            data.putInt("Kinds", table.ingredients().size());
            data.putInt("Steps", table.chain().size());
        } else if (be instanceof SeedBreederBlockEntity breeder) {
            data.putInt(K_KIND, BREEDER);
            putTodo(data, breeder.todo());
            // the two parents, flattened: strain index then packed genes for each, plus the
            // strain the pair would cross to
            ItemStack dad = breeder.parent(0);
            ItemStack mum = breeder.parent(1);
            if (!dad.isEmpty() && !mum.isEmpty()) {
                data.putIntArray("Parents", new int[] {
                        Strain.of(dad), Genes.of(dad).pack(),
                        Strain.of(mum), Genes.of(mum).pack() });
                Strain cross = Strain.cross(accessor.getLevel().registryAccess(),
                        Strain.of(dad), Strain.of(mum));
                // Cross and Chance are written only when the two strains have a defined cross, so
                // the client's cross line depends on Cross being present.
                if (cross != null) {
                    data.putInt("Cross", cross.index());
                    data.putInt("Chance", breeder.extra());
                }
            }
        }
    }

    private static void putTodo(CompoundTag data, List<String> todo) {
        if (!todo.isEmpty()) {
            data.putString("Todo", String.join(",", todo));
        }
    }

    /** The outstanding jobs, printed as one comma-separated line. */
    private static void todoLine(ITooltip tooltip, List<String> todo) {
        // Returning early keeps the tooltip from showing a jobs header with nothing after it.
        if (todo.isEmpty()) {
            return;
        }
        MutableComponent list = Component.empty();
        for (int i = 0; i < todo.size(); i++) {
            if (i > 0) {
                list.append(", ");
            }
            list.append(Component.translatable("jade.streettrade.todo." + todo.get(i)));
        }
        tooltip.add(Component.translatable("jade.streettrade.todo", list).withStyle(ChatFormatting.GOLD));
    }

    private static List<String> todoOf(CompoundTag d) {
        return d.contains("Todo") ? List.of(d.getString("Todo").split(",")) : List.of();
    }

    /**
     * Kind numbers shared by both halves. They start at 1 because CompoundTag.getInt returns 0 for
     * an absent key, so an empty tag falls through to the default case.
     */
    private static final int STATION = 1, RACK = 2, SIEVE = 3, PRESS = 4, PILLS = 5, ROOM = 6,
            GREENHOUSE = 7, EXTRACTION = 8, REACTOR = 9, SCALE = 10, MIXING = 11, BREEDER = 12;

    private static final String K_KIND = "Kind";

    /** A strain's name, with its genes after it when it has any. */
    private static MutableComponent parentName(int strain, int packedGenes) {
        MutableComponent name = Strain.name(strain).copy();
        // Genes travel as one packed int and are unpacked here; when the seed has no genes, only
        // the strain name is shown.
        Genes genes = Genes.unpack(packedGenes);
        if (!genes.isNone()) {
            name.append(" (").append(GenesText.compact(genes)).append(")");
        }
        return name;
    }

    /** What a station would give for whatever sits in it, or nothing when there is no preview. */
    private static List<ItemStack> previewGives(StationBlockEntity station) {
        StationBlockEntity.Batch batch = station.preview();
        // A station with no preview gives an empty list, which makes the caller skip the product
        // lines.
        return batch == null ? List.of() : batch.gives();
    }

    /**
     * Client half: the crop and grow-box branches read live block state and return early. Every
     * other block goes to deviceLines with whatever tag the server sent.
     */
    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Turning this provider off in Jade's config hides every line it would add, crops
        // included.
        if (!config.get(UID)) {
            return;
        }
        BlockState state = accessor.getBlockState();
        if (state.getBlock() instanceof WeedCropBlock weed) {
            // The weed crop can be looked at from either half; every reading comes from the lower
            // block.
            BlockPos lower = WeedCropBlock.lowerPosOf(state, accessor.getPosition());
            BlockState low = accessor.getLevel().getBlockState(lower);
            // If the computed lower block is not this same crop, the tooltip is left empty instead
            // of reading the wrong block's properties.
            if (low.is(weed)) {
                weedLines(tooltip, weed, low, lower, accessor);
            }
            return;
        }
        if (state.getBlock() instanceof GrowBoxBlock) {
            growBoxLines(tooltip, state, accessor);
            return;
        }
        if (state.getBlock() instanceof CocaCropBlock) {
            cocaLines(tooltip, state, accessor);
            return;
        }
        // Device readings come only from the server tag, so a block entity with no branch in
        // appendServerData shows nothing here.
        deviceLines(tooltip, accessor.getServerData(), accessor);
    }

    /** Stage, grade and light level of a grow box, read on the client. */
    private static void growBoxLines(ITooltip tooltip, BlockState state, BlockAccessor accessor) {
        int stage = state.getValue(GrowBoxBlock.STAGE);
        tooltip.add(Component.translatable("jade.streettrade.grow_box.stage" + stage));
        // The grade appears from stage 2 on, while the light check covers only stages 2 and 3.
        if (stage >= GrowBoxBlock.COLONIZING) {
            tooltip.add(Component.translatable("jade.streettrade.grade", Grade.name(GrowBoxBlock.gradeOf(state))));
        }
        if (stage == GrowBoxBlock.COLONIZING || stage == GrowBoxBlock.PINNING) {
            // Raw brightness is read at the box's own position with no sky darkening subtracted.
            int light = accessor.getLevel().getRawBrightness(accessor.getPosition(), 0);
            // darkEnough decides whether it is too bright. When it is dark enough but light is
            // still above 0, a softer note is shown, and only full darkness counts as ideal.
            if (!GrowBoxBlock.darkEnough(accessor.getLevel(), accessor.getPosition())) {
                tooltip.add(Component.translatable("jade.streettrade.grow_box.too_bright", light));
            } else if (light > 0) {
                // dark enough to grow, but not fully dark
                tooltip.add(Component.translatable("jade.streettrade.grow_box.not_dark", light));
            } else {
                tooltip.add(Component.translatable("jade.streettrade.ideal"));
            }
        }
    }

    /** Coca: growth stage, grade, and whether the farmland below is fully moist. */
    private static void cocaLines(ITooltip tooltip, BlockState state, BlockAccessor accessor) {
        // Age runs 0 to 3 and is shown as stage age+1 of 4, so age 2 reads as stage 3 of 4; age 3
        // reads as ripe.
        int age = state.getValue(CocaCropBlock.AGE);
        if (age >= 3) {
            tooltip.add(Component.translatable("jade.streettrade.coca.ripe"));
        } else {
            tooltip.add(Component.translatable("jade.streettrade.coca.stage", age + 1, 4));
        }
        tooltip.add(Component.translatable("jade.streettrade.grade", Grade.name(CocaCropBlock.gradeOf(state))));
        if (age < 3) {
            // Only unripe coca gets a soil check. Farmland moisture tops out at 7, so any lower
            // value, or a block below with no moisture property, counts as dry.
            BlockState soil = accessor.getLevel().getBlockState(accessor.getPosition().below());
            boolean wet = soil.hasProperty(FarmBlock.MOISTURE)
                    && soil.getValue(FarmBlock.MOISTURE) >= FarmBlock.MAX_MOISTURE;
            tooltip.add(wet
                    ? Component.translatable("jade.streettrade.ideal")
                    : Component.translatable("jade.streettrade.missing", Component.translatable("message.streettrade.weed.care.dry")));
        }
    }

    /**
     * Builds a weed plant's lines from the lower block's state and the level: stage, grade,
     * strain, genes, fed and frame markers, missing care while growing, then outstanding jobs.
     */
    private static void weedLines(ITooltip tooltip, WeedCropBlock weed, BlockState low, BlockPos lower,
                                  BlockAccessor accessor) {
        // Age 0 to 7 is shown as stage age+1 of 8, and age 7 reads as ripe.
        int age = low.getValue(WeedCropBlock.AGE);
        if (age >= WeedCropBlock.MAX_AGE) {
            tooltip.add(Component.translatable("jade.streettrade.weed.ripe"));
        } else {
            tooltip.add(Component.translatable("jade.streettrade.weed.stage", age + 1, 8));
        }
        tooltip.add(Component.translatable("jade.streettrade.grade", Grade.name(WeedCropBlock.gradeOf(low))));

        // the strain and genes the plant carries
        int strain = WeedCropBlock.strainAt(accessor.getLevel(), lower, low);
        if (strain > 0) {
            tooltip.add(Component.translatable("message.streettrade.weed.strain", Strain.name(strain)));
        }
        Genes genes = WeedCropBlock.genesAt(accessor.getLevel(), lower);
        if (!genes.isNone()) {
            tooltip.add(Component.translatable("jade.streettrade.genes", GenesText.compact(genes))
                    .withStyle(ChatFormatting.DARK_GREEN));
        }

        if (low.getValue(WeedCropBlock.FED)) {
            tooltip.add(Component.translatable("message.streettrade.weed.fed"));
        }
        if (low.getValue(WeedCropBlock.FRAMED)) {
            // The frame line shows the configured frame speed read at display time.
            tooltip.add(Component.translatable("message.streettrade.weed.framed",
                    Config.GROW_FRAME_SPEED.get()));
        }

        // care the plant still lacks while it grows
        if (age < WeedCropBlock.MAX_AGE) {
            // Care is checked only while the plant is still growing; a ripe plant shows no ideal
            // or missing line.
            List<String> missing = weed.missing(accessor.getLevel(), lower);
            if (missing.isEmpty()) {
                tooltip.add(Component.translatable("jade.streettrade.ideal"));
            } else {
                MutableComponent list = Component.empty();
                for (int i = 0; i < missing.size(); i++) {
                    if (i > 0) {
                        list.append(", ");
                    }
                    list.append(Component.translatable("message.streettrade.weed.care." + missing.get(i)));
                }
                tooltip.add(Component.translatable("jade.streettrade.missing", list));
                // When the number of missing care items is no more than what the plant forgives,
                // an extra line says so. For example, two missing items against a forgiveness of 2
                // shows it, and three does not.
                if (missing.size() <= weed.forgiven(accessor.getLevel(), lower)) {
                    tooltip.add(Component.translatable("message.streettrade.weed.care.forgiven"));
                }
            }
        }
        // outstanding jobs on this plant
        todoLine(tooltip, weed.todo(accessor.getLevel(), lower));
    }

    /**
     * Turns the server tag back into lines by Kind. Each case reads only the keys its branch in
     * appendServerData wrote, and absent keys read as 0, false or empty.
     */
    private static void deviceLines(ITooltip tooltip, CompoundTag d, BlockAccessor accessor) {
        switch (d.getInt(K_KIND)) {
            case ROOM -> {
                if (d.contains("Missing")) {
                    // The incomplete case comes first and breaks out, since an unbuilt room sends
                    // no other readings.
                    int[] at = d.getIntArray("At");
                    tooltip.add(Component.translatable("jade.streettrade.dry_room.incomplete",
                            Component.translatable(d.getString("Missing")), at[0], at[1], at[2]));
                    break;
                }
                tooltip.add(Component.translatable("jade.streettrade.dry_room.loaded",
                        d.getInt("Total"), d.getInt("Capacity")));
                if (d.getInt("Ready") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.dry_room.ready", d.getInt("Ready")));
                } else if (d.getInt("Minutes") >= 0) {
                    tooltip.add(Component.translatable("jade.streettrade.dry_room.next",
                            Math.max(1, d.getInt("Minutes"))));
                }
                if (d.getInt("Trim") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.rack.trim", d.getInt("Trim")));
                }
                if (d.getInt("Grade") >= 0) {
                    tooltip.add(Component.translatable("jade.streettrade.grade", Grade.name(d.getInt("Grade"))));
                }
                tooltip.add(Component.translatable(d.getBoolean("Hold")
                        ? "jade.streettrade.dry_room.hold_on"
                        : "jade.streettrade.dry_room.hold_off"));
            }
            case GREENHOUSE -> {
                if (d.contains("Missing")) {
                    int[] at = d.getIntArray("At");
                    tooltip.add(Component.translatable("jade.streettrade.greenhouse.incomplete",
                            Component.translatable(d.getString("Missing")), at[0], at[1], at[2]));
                    break;
                }
                tooltip.add(Component.translatable("jade.streettrade.greenhouse.plants",
                        d.getInt("Planted"), d.getInt("Beds")));
                tooltip.add(Component.translatable("jade.streettrade.greenhouse.power",
                        d.getInt("Energy"), d.getInt("EnergyMax")));
                tooltip.add(Component.translatable("jade.streettrade.greenhouse.water",
                        d.getInt("Water"), d.getInt("WaterMax")));
                if (d.getInt("Buds") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.greenhouse.buds", d.getInt("Buds")));
                }
                tooltip.add(Component.translatable(d.getBoolean("Fan")
                        ? "jade.streettrade.greenhouse.fan_on"
                        : "jade.streettrade.greenhouse.fan_off"));
                tooltip.add(Component.translatable(d.getBoolean("Filter")
                        ? "jade.streettrade.greenhouse.filter_on"
                        : "jade.streettrade.greenhouse.filter_off"));
                todoLine(tooltip, todoOf(d));
            }
            case STATION -> {
                // A busy station shows done or the minutes left; an idle one shows loaded or
                // empty.
                if (d.getBoolean("Busy")) {
                    tooltip.add(d.getBoolean("Done")
                            ? Component.translatable("jade.streettrade.station.done")
                            : Component.translatable("jade.streettrade.station.working",
                                    d.getInt("Minutes")));
                } else if (d.getBoolean("Loaded")) {
                    tooltip.add(Component.translatable("jade.streettrade.station.loaded"));
                } else {
                    tooltip.add(Component.translatable("jade.streettrade.station.empty"));
                }
                if (d.contains("Product")) {
                    // not-busy is preview mode: the recipe matched but nothing is in motion
                    tooltip.add(Component.translatable(d.getBoolean("Busy")
                                    ? "jade.streettrade.station.makes"
                                    : "jade.streettrade.station.would_make",
                            d.getInt("Count"), Component.translatable(d.getString("Product"))));
                    // Grade exists only when the product is a graded item, so ungraded products
                    // show no grade line.
                    if (d.contains("Grade")) {
                        tooltip.add(Component.translatable("jade.streettrade.grade",
                                Grade.name(d.getInt("Grade"))));
                    }
                }
            }
            case RACK -> {
                tooltip.add(Component.translatable("jade.streettrade.rack.hanging",
                        d.getInt("Hanging"), DryingRackBlockEntity.CAPACITY));
                if (d.getInt("Dry") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.rack.dry", d.getInt("Dry")));
                } else if (d.getBoolean("Waiting")) {
                    tooltip.add(Component.translatable("jade.streettrade.rack.next", d.getInt("Minutes")));
                }
                if (d.getInt("Trim") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.rack.trim", d.getInt("Trim")));
                }
                if (d.getInt("Grade") >= 0) {
                    tooltip.add(Component.translatable("jade.streettrade.grade", Grade.name(d.getInt("Grade"))));
                }
            }
            case SIEVE -> {
                tooltip.add(Component.translatable("jade.streettrade.sieve",
                        d.getInt("Buds"), d.getInt("Trim"), String.format(Locale.ROOT, "%.1f", d.getInt("Tenths") / 10.0)));
                if (d.getInt("Fresh") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.sieve.fresh", d.getInt("Fresh")));
                }
            }
            case PRESS -> {
                if (d.getBoolean("Busy")) {
                    tooltip.add(Component.translatable("jade.streettrade.press.working", d.getInt("Minutes")));
                } else {
                    tooltip.add(Component.translatable("jade.streettrade.press.kief", d.getInt("Kief"), 16));
                }
            }
            case PILLS -> tooltip.add(Component.translatable("jade.streettrade.pills",
                    d.getInt("Powder"), d.getInt("Charges")));
            case EXTRACTION, REACTOR -> {
                if (d.contains("Missing")) {
                    int[] at = d.getIntArray("At");
                    tooltip.add(Component.translatable("jade.streettrade.plant.incomplete",
                            Component.translatable(d.getString("Missing")), at[0], at[1], at[2]));
                    break;
                }
                // Reactor and extraction share this case and are told apart only by Kind.
                boolean reactor = d.getInt(K_KIND) == REACTOR;
                tooltip.add(Component.translatable("jade.streettrade.plant.power",
                        d.getInt("Energy"), d.getInt("EnergyMax")));
                tooltip.add(Component.translatable("jade.streettrade.plant.solvent",
                        d.getInt("Solvent"), d.getInt("SolventMax")));
                if (reactor) {
                    tooltip.add(Component.translatable("jade.streettrade.plant.mode."
                            + Math.max(0, Math.min(1, d.getInt("Mode")))));
                    tooltip.add(Component.translatable("jade.streettrade.plant.coolant",
                            d.getInt("Coolant"), d.getInt("CoolantMax")));
                    tooltip.add(Component.translatable("jade.streettrade.plant.purity", d.getInt("Purity")));
                } else {
                    tooltip.add(Component.translatable("jade.streettrade.plant.rates",
                            d.getInt("Yield"), d.getInt("Waste")));
                }
                // one line per optional leg, fitted or not
                String built = d.getString("Built");
                // Every leg gets a line whether fitted or not; in the switch below, any letter
                // other than K, P or H maps to the condenser.
                for (String letter : reactor ? new String[] { "K", "P", "H" } : new String[] { "D" }) {
                    Component name = Component.translatable(switch (letter) {
                        case "K" -> "block.streettrade.reactor_cooler";
                        case "P" -> "block.streettrade.reactor_filter";
                        case "H" -> "block.streettrade.reactor_hood";
                        default -> "block.streettrade.extraction_condenser";
                    });
                    tooltip.add(Component.translatable(built.contains(letter)
                            ? "jade.streettrade.plant.extra_on"
                            : "jade.streettrade.plant.extra_off", name));
                }
                // A negative LastGood hides the last-run line.
                if (d.getInt("LastGood") >= 0) {
                    tooltip.add(Component.translatable("jade.streettrade.plant.last",
                            d.getInt("LastGood"), d.getInt("LastWaste")));
                }
                if (d.getInt("Out") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.plant.out", d.getInt("Out")));
                }
            }
            case SCALE -> {
                // pile size and grade, whether it is cut, and the brand on it
                if (d.getInt("Buds") > 0) {
                    tooltip.add(Component.translatable("jade.streettrade.scale.pile",
                            d.getInt("Buds"), Grade.name(d.getInt("Grade"))));
                }
                if (d.getBoolean("Cut")) {
                    tooltip.add(Component.translatable("tooltip.streettrade.cut").withStyle(ChatFormatting.RED));
                }
                // Brand is present only when the server had a mark and a ServerLevel, so Rep is
                // always sent alongside it.
                if (d.contains("Brand")) {
                    tooltip.add(Component.translatable("jade.streettrade.scale.brand",
                            Brand.label(new BrandMark(d.getString("Brand"), d.getInt("Colour"), BrandMark.NOBODY)),
                            d.getInt("Rep")));
                }
            }
            case MIXING -> {
                // the ware, its mix variety, and its strength and addiction values
                if (d.contains("Ware")) {
                    // If the saved stack cannot be parsed, the ware line still shows, with an
                    // empty name.
                    Component ware = ItemStack.parse(accessor.getLevel().registryAccess(), d.getCompound("Ware"))
                            .map(ItemStack::getHoverName)
                            .orElse(Component.empty());
                    tooltip.add(Component.translatable("jade.streettrade.mixing_table.ware", d.getInt("Count"), ware));
                    if (d.contains("Variety")) {
                        tooltip.add(Component.translatable("tooltip.streettrade.mix", d.getString("Variety"))
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                    }
                    tooltip.add(Component.translatable("screen.streettrade.mixing_table.values",
                            d.getInt("Strength"), d.getInt("Addiction")));
                }
                tooltip.add(Component.translatable("jade.streettrade.mixing_table.ingredients",
                        d.getInt("Kinds"), d.getInt("Steps")));
            }
            case BREEDER -> {
                int[] parents = d.getIntArray("Parents");
                // An absent Parents key reads as an empty array, so this length check hides the
                // line unless both parents were sent.
                if (parents.length == 4) {
                    tooltip.add(Component.translatable("jade.streettrade.seed_breeder.parents",
                            parentName(parents[0], parents[1]), parentName(parents[2], parents[3])));
                }
                if (d.contains("Cross")) {
                    tooltip.add(Component.translatable("jade.streettrade.seed_breeder.cross",
                            Strain.name(d.getInt("Cross")), d.getInt("Chance")));
                }
                todoLine(tooltip, todoOf(d));
            }
            default -> {
                // no device data: nothing to show
            }
        }
    }
}
