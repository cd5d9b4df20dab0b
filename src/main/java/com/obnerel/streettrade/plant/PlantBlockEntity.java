/*
 * Runs one multiblock processing plant of either kind, extraction or reactor. The server tick
 * checks the structure every 40 ticks and advances work every 20 ticks. Work only proceeds while
 * checkStructure has set the block's FORMED property. Each batch goes through startRun, which
 * pulls inputs, solvent and coolant as plan() picks them and fixes the yield and waste percents,
 * and then finishRun, which adds graded output using remainders carried from earlier batches.
 * Worked time also builds up heat that goes to the nearest village meeting point. All state lives
 * in the stock[slot][grade] table, the tanks and the batch fields, is saved to NBT, and reaches
 * clients through changed().
 */
package com.obnerel.streettrade.plant;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * State for both plant kinds. Stock is kept per slot and grade.
 */
public class PlantBlockEntity extends BlockEntity implements StructureController, BuildPlan.Source {

    /**
     * Width of each stock row; grade indices run 0..3, and topGrade, take and plan scan from 3
     * downward so the best grade goes first.
     */
    public static final int GRADES = 4;
    /**
     * Stock row indices; rows 0..2 are input slots capped by inputCapacity(), and add() tells them
     * apart by slot < PlantKind.INPUTS.
     */
    public static final int OUT_A = 3;   // hash
    public static final int OUT_B = 4;   // paste, or pills on the reactor
    /**
     * contents() divides total solvent by this to drop whole cans; the remainder below one can is
     * reported by solventRest().
     */
    public static final int CAN = 1000;  // mB of solvent per can

    /** Ticks between structure checks. */
    private static final int CHECK_EVERY = 40;
    /** Ticks between work steps. */
    private static final int WORK_EVERY = 20;
    /**
     * Worked ticks gathered in heatTimer before addHeat runs; at 20 ticks per second this is one
     * minute of work, matching the per-minute heat settings.
     */
    private static final int HEAT_TICKS = 1200;
    /** Search range for the village meeting point that receives the heat. */
    private static final int VILLAGE_RANGE = 96;

    /** Input items per extracted unit, by source slot. */
    public static final int[] EXTRACTION_RATIO = { 5, 10, 8 };
    /** Pills made per reactor unit. */
    public static final int PILLS_PER_UNIT = 6;

    /**
     * Fixed at construction from the block; any block that is not a PlantBlock falls back to
     * EXTRACTION.
     */
    private final PlantKind kind;
    /** Stock, [slot][grade]. */
    private final int[][] stock = new int[PlantKind.SLOTS][GRADES];
    /**
     * Solvent in mB; receiveSolvent, finishRun and applyImplicitComponents cap it at
     * solventCapacity().
     */
    private int solvent;
    /** Set once the solvent rest has been handed out. */
    private boolean restGiven;
    /** Set while the plant is being harvested. */
    private boolean harvesting;

    /** Solvent rest kept for the dropped item. */
    private int keptRest;
    /**
     * Counts explosions triggered by startRun; read through blasts().
     */
    private int blasts;
    private int coolant;
    private int energy;
    /**
     * Reactor recipe, 0 or 1; setMode only changes it while no batch is running, and
     * loadAdditional clamps it to that range.
     */
    private int mode;

    /** Mode picked while a batch runs, applied when the next batch starts; -1 if none. */
    private int nextMode = -1;

    /**
     * Units of the running batch; a value above 0 marks a running batch for busy(), setMode and
     * advance.
     */
    private int batchUnits;
    private int batchOut;
    /**
     * Grade of the extraction source and its output; reactor batches always use 0.
     */
    private int batchGrade;
    /**
     * batchLeft counts down from batchTotal in advance(); progress() compares the two.
     */
    private int batchLeft;
    private int batchTotal;
    /**
     * Yield percent fixed when the batch starts, so later changes to parts or coolant do not
     * change a batch already running.
     */
    private int batchYield = 100;
    private int batchWaste;
    /** Solvent committed to the running batch. */
    private int batchSolvent;
    /**
     * Solvent handed back when the batch finishes, set to batchSolvent * recoverPercent() / 100
     * for extraction and to 0 for the reactor.
     */
    private int batchRecover;
    /** Inputs the running batch pulled, so a break can hand them back. */
    private final int[] batchInputs = new int[PlantKind.INPUTS];

    /** Fractional rest carried between batches so a partial yield still averages out. */
    private int carryYield;
    /**
     * Waste remainder, below 100, kept the same way as carryYield.
     */
    private int carryWaste;
    /**
     * -1 until the first batch finishes.
     */
    private int lastGood = -1;
    private int lastWaste;
    /**
     * Bitmask of optional parts found; bit i is set when the block for kind.optionals().charAt(i)
     * was found.
     */
    private int extras;
    /** True while a batch made progress in the last work step. */
    private boolean running;
    /**
     * Last running value pushed to clients; a mismatch with running triggers changed() in
     * serverTick.
     */
    private boolean shownRunning;
    /**
     * Last comparator strength reported to neighbours; -1 makes the next work step notify them
     * again.
     */
    private int shownSignal = -1;
    private int heatTimer;
    /**
     * checkIn and workIn start at 0, so the first server tick runs both a structure check and a
     * work step.
     */
    private int checkIn;
    private int workIn;
    /** Cached result of the last structure check. */
    @Nullable private Structure.Problem problem;
    /**
     * False until checkStructure runs with a level; problem() uses it to check lazily.
     */
    private boolean checked;
    /**
     * Cached build plan, rebuilt by buildPlan() when the position or facing no longer matches.
     */
    @Nullable private BuildPlan plan;

    public PlantBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLANT.get(), pos, state);
        this.kind = state.getBlock() instanceof PlantBlock pb ? pb.kind() : PlantKind.EXTRACTION;
    }

    public PlantKind kind() {
        return kind;
    }

    public Structure shape() {
        return kind.shape();
    }

    // -- tick --------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, PlantBlockEntity plant) {
        // Decrementing before the test makes the initial 0 fire on the first tick, after which
        // checks repeat every CHECK_EVERY ticks.
        if (--plant.checkIn <= 0) {
            plant.checkIn = CHECK_EVERY;
            plant.checkStructure();
        }
        // Work advances in WORK_EVERY-tick steps; energy is charged per second of work.
        if (--plant.workIn <= 0) {
            plant.workIn = WORK_EVERY;
            // Each work step hands a full WORK_EVERY ticks to advance(), which may spread them
            // over several batches.
            plant.advance(WORK_EVERY);
            int signal = plant.signal();
            // Comparators are only notified when the strength changes, not on every step.
            if (signal != plant.shownSignal) {
                plant.shownSignal = signal;
                level.updateNeighbourForOutputSignal(pos, state.getBlock());
            }
            // A change in the running flag is sent to clients through changed(), so they can show
            // whether the plant is working.
            if (plant.running != plant.shownRunning) {
                plant.shownRunning = plant.running;
                plant.changed();
            }
        }
    }

    // -- structure ---------------------------------------------------------

    @Override
    public boolean formed() {
        // The hasProperty guard makes a block state without FORMED read as not formed instead of
        // throwing.
        return getBlockState().hasProperty(PlantBlock.FORMED) && getBlockState().getValue(PlantBlock.FORMED);
    }

    @Override
    public BuildPlan buildPlan() {
        Direction front = getBlockState().getValue(PlantBlock.FACING);
        // matches() compares the cached plan against the current position and facing; a turned
        // controller gets a new plan.
        if (plan == null || !plan.matches(worldPosition, front)) {
            plan = shape().plan(worldPosition, front, kind::blockFor);
        }
        return plan;
    }

    @Override
    public boolean standing() {
        // The structure counts as standing exactly when the block is formed.
        return formed();
    }

    @Nullable
    public Structure.Problem problem() {
        // The first call before any tick runs a check, so callers always get a checked result once
        // a level is set.
        if (!checked) {
            checkStructure();
        }
        return problem;
    }

    @Override
    public void checkStructure() {
        if (level == null) {
            return;
        }
        checked = true;
        // The problem is computed on both sides, so clients can show it, but only the server goes
        // on to change blocks.
        problem = shape().firstProblem(level, worldPosition, getBlockState().getValue(PlantBlock.FACING));
        if (level.isClientSide) {
            return;
        }
        boolean now = problem == null;
        // formed() still holds the old value here, since FORMED is only written further down.
        boolean was = formed();
        int before = extras;
        // Only look for the optional parts when the structure stands.
        if (now) {
            // Extras are only recounted while the structure stands; when it falls, the old bitmask
            // is kept.
            lookForExtras();
        }
        // While formed, this runs on every check and relinks the parts, so parts placed after
        // forming get linked too.
        if (now || was) {
            // On or off: turning off clears the parts' link to this controller.
            showParts(now);
        }
        if (now != was) {
            // UPDATE_ALL lets neighbours and clients see the new FORMED value; the door sounds
            // play only on a change.
            level.setBlock(worldPosition, getBlockState().setValue(PlantBlock.FORMED, now), Block.UPDATE_ALL);
            level.playSound(null, worldPosition,
                    now ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f,
                    now ? 0.7f : 0.9f);
        }
        // Clients are updated when formed changes, or when the structure stands and the set of
        // optional parts changed.
        if (now != was || (now && extras != before)) {
            changed();
        }
    }

    /**
     * Walks the layout by layer, row and column and checks every cell whose letter is in
     * optionals. For example, with optionals "DK", a 'K' cell holding kind.special('K') sets bit
     * 1, giving extras 2. A letter used in several cells counts once any one of them matches.
     */
    private void lookForExtras() {
        int found = 0;
        Direction front = getBlockState().getValue(PlantBlock.FACING);
        Structure shape = shape();
        String[][] layout = shape.layers();
        String optionals = kind.optionals();
        for (int y = 0; y < layout.length; y++) {
            for (int z = 0; z < layout[y].length; z++) {
                for (int x = 0; x < layout[y][z].length(); x++) {
                    int bit = optionals.indexOf(layout[y][z].charAt(x));
                    if (bit < 0) {
                        continue;
                    }
                    if (level.getBlockState(shape.position(worldPosition, front, y, z, x))
                            .is(kind.special(optionals.charAt(bit)))) {
                        found |= 1 << bit;
                    }
                }
            }
        }
        // The bitmask is replaced, not OR-ed, so a removed part clears its bit.
        extras = found;
    }

    public boolean hasExtra(char letter) {
        // A letter that is not among this kind's optionals gives -1 and always reads false.
        int bit = kind.optionals().indexOf(letter);
        return bit >= 0 && (extras & (1 << bit)) != 0;
    }

    /** True for any block that is part of this rig's structure. */
    @Override
    public boolean holds(BlockPos pos) {
        // One-element array so the lambda can write the result; every part is visited, without
        // stopping early.
        boolean[] found = new boolean[1];
        shape().forEachPart(worldPosition, getBlockState().getValue(PlantBlock.FACING),
                part -> found[0] |= part.equals(pos));
        return found[0];
    }

    /** Sets the parts' formed state and links each part to this controller, or unlinks it.
     * When turning off, parts owned by another controller are left alone. */
    public void showParts(boolean on) {
        if (level == null || level.isClientSide) {
            return;
        }
        shape().forEachPart(worldPosition, getBlockState().getValue(PlantBlock.FACING), part -> {
            // Parts linked to another controller are skipped when turning off, so shared blocks
            // stay with their owner.
            if (!on && StructurePartBlock.ownedByOther(level, part, worldPosition)) {
                return;
            }
            if (!level.isLoaded(part)) {
                // Unloaded part: when turning off, still drop the link to this controller.
                if (!on) {
                    // An unloaded part still gets its link cleared, so it does not point at a
                    // controller that has been switched off.
                    StructurePartBlock.link(level, part.immutable(), null);
                }
                return;
            }
            BlockState here = level.getBlockState(part);
            // FORMED is only rewritten when it differs, which avoids a block update on every
            // periodic check.
            if (here.hasProperty(StructurePartBlock.FORMED)
                    && here.getValue(StructurePartBlock.FORMED) != on) {
                level.setBlock(part, here.setValue(StructurePartBlock.FORMED, on), Block.UPDATE_CLIENTS);
            }
            // Only StructurePartBlock parts are linked to this controller; every other case clears
            // the link.
            StructurePartBlock.link(level, part.immutable(),
                    on && here.getBlock() instanceof StructurePartBlock ? worldPosition : null);
        });
    }

    // -- config ------------------------------------------------------------

    public boolean reactor() {
        return kind == PlantKind.REACTOR;
    }

    public int energyCapacity() {
        // Capacities and rates are read from Config on each call, so a config change takes effect
        // at once; the extraction plant has no coolant capacity.
        return reactor() ? Config.REACTOR_ENERGY_CAPACITY.get() : Config.EXTRACTION_ENERGY_CAPACITY.get();
    }

    public int solventCapacity() {
        return reactor() ? Config.REACTOR_SOLVENT_CAPACITY.get() : Config.EXTRACTION_SOLVENT_CAPACITY.get();
    }

    public int coolantCapacity() {
        return reactor() ? Config.REACTOR_COOLANT_CAPACITY.get() : 0;
    }

    public int inputCapacity() {
        return reactor() ? Config.REACTOR_INPUT_CAPACITY.get() : Config.EXTRACTION_INPUT_CAPACITY.get();
    }

    public int outputCapacity() {
        return reactor() ? Config.REACTOR_OUTPUT_CAPACITY.get() : Config.EXTRACTION_OUTPUT_CAPACITY.get();
    }

    public int batchSize() {
        return reactor() ? Config.REACTOR_BATCH.get() : Config.EXTRACTION_BATCH.get();
    }

    public int batchTicks() {
        return reactor() ? Config.REACTOR_BATCH_TICKS.get() : Config.EXTRACTION_BATCH_TICKS.get();
    }

    private boolean needsEnergy() {
        return reactor() ? Config.REACTOR_REQUIRES_ENERGY.get() : Config.EXTRACTION_REQUIRES_ENERGY.get();
    }

    private int energyPerSecond() {
        return reactor() ? Config.REACTOR_ENERGY_PER_SECOND.get() : Config.EXTRACTION_ENERGY_PER_SECOND.get();
    }

    // -- tanks -------------------------------------------------------------

    public int energy() {
        return energy;
    }

    public int solvent() {
        return solvent;
    }

    public int coolant() {
        return coolant;
    }

    public int mode() {
        return mode;
    }

    /** What starts next — the pending pick while a batch runs, otherwise the current mode. */
    public int chosenMode() {
        // Lets a screen show the pick that will start next instead of the recipe of the running
        // batch.
        return nextMode >= 0 ? nextMode : mode;
    }

    /**
     * Pin a mode for the next batch, applying right away when the reactor is idle.
     *
     * @return true if applied now, false if queued behind the running batch
     */
    public boolean chooseMode(int mode) {
        // Only the reactor has modes, and only 0 and 1 are accepted.
        if (!reactor() || mode < 0 || mode > 1) {
            return false;
        }
        // setMode succeeds whenever no batch is running, so the pick applies at once and any
        // queued pick is dropped.
        if (setMode(mode)) {
            nextMode = -1;
            return true;
        }
        // Choosing the current mode clears the pending pick.
        nextMode = mode == this.mode ? -1 : mode;
        changed();
        return false;
    }

    /** Change the recipe — refused mid-cycle, since the running numbers were fixed at start. */
    public boolean setMode(int mode) {
        // The yield, waste and inputs were fixed when the batch started, so the recipe is locked
        // while batchUnits > 0.
        if (!reactor() || batchUnits > 0 || mode < 0 || mode > 1) {
            return false;
        }
        if (this.mode != mode) {
            this.mode = mode;
            changed();
        }
        return true;
    }

    public int count(int slot) {
        // Sums every grade of the slot; input capacity is checked against this total.
        int n = 0;
        for (int c : stock[slot]) {
            n += c;
        }
        return n;
    }

    public int count(int slot, int grade) {
        return stock[slot][Grade.clamp(grade)];
    }

    /** Best grade present in a slot, or -1. */
    public int topGrade(int slot) {
        for (int g = GRADES - 1; g >= 0; g--) {
            if (stock[slot][g] > 0) {
                return g;
            }
        }
        return -1;
    }

    /** Adds to a slot; input slots are capped by inputCapacity(). Returns the amount taken. */
    public int add(int slot, int grade, int amount) {
        if (amount <= 0) {
            return 0;
        }
        // Ungraded slots keep everything at grade 0, so their grade argument is ignored.
        int g = kind.graded(slot) ? Grade.clamp(grade) : 0;
        // Input slots are limited to inputCapacity() minus what is held; output slots are not
        // capped here, since plan() limits output through outRoom().
        int room = slot < PlantKind.INPUTS ? Math.max(0, inputCapacity() - count(slot)) : Integer.MAX_VALUE;
        int taken = Math.min(amount, room);
        if (taken > 0) {
            stock[slot][g] += taken;
            changed();
        }
        return taken;
    }

    /** Pull up to {@code max} from a slot, best grade first.
     *
     * @return how much of each grade came out — needed to mint a graded result.
     */
    public int[] take(int slot, int max, int onlyGrade) {
        // An onlyGrade of -1 or below takes from any grade. For example, grades [0,2,0,5] with max
        // 6 take 5 from grade 3 and 1 from grade 2, returning [0,1,0,5].
        int[] out = new int[GRADES];
        int left = max;
        for (int g = GRADES - 1; g >= 0 && left > 0; g--) {
            if (onlyGrade >= 0 && g != onlyGrade) {
                continue;
            }
            int n = Math.min(stock[slot][g], left);
            stock[slot][g] -= n;
            out[g] = n;
            left -= n;
        }
        // A client update is sent only when something was actually taken.
        if (left != max) {
            changed();
        }
        return out;
    }

    /** Total of both output slots. */
    public int outputTotal() {
        return count(OUT_A) + count(OUT_B);
    }

    // -- energy and fluid handlers -----------------------------------------

    public int receiveEnergy(int max, boolean simulate) {
        // Energy uses setChanged() alone, with no client update for every transfer.
        int take = Math.max(0, Math.min(max, energyCapacity() - energy));
        if (!simulate && take > 0) {
            energy += take;
            setChanged();
        }
        return take;
    }

    /** Solvent piped straight into the compartment. */
    public int receiveSolvent(int max, boolean simulate) {
        int take = Math.max(0, Math.min(max, solventCapacity() - solvent));
        if (!simulate && take > 0) {
            solvent += take;
            changed();
        }
        return take;
    }

    /** Solvent drained out of the compartment. */
    public int drainSolvent(int max, boolean simulate) {
        // Draining is limited to what the compartment holds, never going below 0.
        int take = Math.max(0, Math.min(max, solvent));
        if (!simulate && take > 0) {
            solvent -= take;
            changed();
        }
        return take;
    }

    public int receiveCoolant(int max, boolean simulate) {
        // Coolant is only accepted by a reactor whose coolant part 'K' is present.
        if (!reactor() || !hasExtra('K')) {
            return 0;
        }
        int take = Math.max(0, Math.min(max, coolantCapacity() - coolant));
        if (!simulate && take > 0) {
            coolant += take;
            changed();
        }
        return take;
    }

    // -- the cycle ---------------------------------------------------------

    /** What the next batch will use. */
    public record Plan(int source, int grade, int units, int out) {}

    /** Yield percent: the reactor gains the cooling bonus while cooled; extraction depends on the condenser. */
    public int plannedYield() {
        if (reactor()) {
            // The yield is 100 percent plus the cooling bonus, and only when enough coolant for a
            // run is present.
            return 100 + (cooled() ? Config.REACTOR_COOLING_YIELD.get() : 0);
        }
        return hasExtra('D') ? Config.EXTRACTION_CONDENSER_YIELD.get() : Config.EXTRACTION_YIELD.get();
    }

    /** Waste percent. The reactor lowers it only when the cooling loop actually has coolant —
     *  an intake without coolant is misuse and raises it instead. */
    public int plannedWaste() {
        if (reactor()) {
            // Starting from the base waste, cooling lowers it, an uncooled coolant part raises it,
            // and the hood cuts it further.
            int waste = Config.REACTOR_WASTE.get();
            if (cooled()) {
                waste -= Config.REACTOR_COOLING_CUT.get();
            } else if (misused()) {
                waste += Config.REACTOR_MISUSE_WASTE.get();
            }
            // The hood cuts waste on top of the cooling.
            if (hasExtra('H')) {
                waste -= Config.REACTOR_HOOD_CUT.get();
            }
            // The clamp keeps at least 5 percent purity and never lets waste go negative.
            return Math.max(0, Math.min(95, waste)); // clamp to 0..95
        }
        return hasExtra('D') ? Config.EXTRACTION_CONDENSER_WASTE.get() : Config.EXTRACTION_WASTE.get();
    }

    /** Purity percent, the complement of the planned waste. */
    public int purity() {
        return 100 - plannedWaste();
    }

    public boolean cooled() {
        // Cooled means the coolant part is present and holds at least one run's worth of coolant.
        return reactor() && hasExtra('K') && coolant >= Config.REACTOR_COOLANT_PER_RUN.get();
    }

    /** Cooling installed but without enough coolant for a run. */
    public boolean misused() {
        return reactor() && hasExtra('K') && !cooled();
    }

    private int recoverPercent() {
        // Share of a batch's solvent given back at finish; the 'D' part switches to the condenser
        // rate.
        return hasExtra('D') ? Config.EXTRACTION_CONDENSER_RECOVER.get() : Config.EXTRACTION_RECOVER.get();
    }

    private int solventCost(int out) {
        if (reactor()) {
            // Reactor mode 0 needs no solvent; extraction costs depend on which output the batch
            // makes.
            return mode == 1 ? Config.REACTOR_PILL_SOLVENT.get() : 0;
        }
        return out == OUT_B ? Config.EXTRACTION_PASTE_SOLVENT.get() : Config.EXTRACTION_HASH_SOLVENT.get();
    }

    private int outRoom() {
        // Free output space shared by both output slots; 0 once they are full.
        return Math.max(0, outputCapacity() - outputTotal());
    }

    /** What the next batch would use, or null when nothing can run. */
    @Nullable
    public Plan plan() {
        // Nothing is planned while the output is full, so a full plant stops taking inputs.
        int room = outRoom();
        if (room <= 0) {
            return null;
        }
        int size = batchSize();
        if (!reactor()) {
            // Sources in slot order, best grade first.
            for (int src = 0; src < PlantKind.INPUTS; src++) {
                // Source slot 2 makes OUT_B, and slots 0 and 1 make OUT_A.
                int out = src == 2 ? OUT_B : OUT_A;
                int cost = solventCost(out);
                for (int g = GRADES - 1; g >= 0; g--) {
                    // Units are limited by batch size, output room, and whole input groups. For
                    // example, 45 items in slot 1 at ratio 10 give 4 units, and 2500 mB of solvent
                    // at a cost of 1000 then limits this to 2.
                    int units = Math.min(Math.min(size, room), stock[src][g] / EXTRACTION_RATIO[src]);
                    if (cost > 0) {
                        units = Math.min(units, solvent / cost);
                    }
                    // The first slot and grade that can make one unit wins, so a lower slot comes
                    // before a better grade in a higher slot.
                    if (units >= 1) {
                        return new Plan(src, g, units, out);
                    }
                }
            }
            return null;
        }
        // Reactor: mode 0 takes two of slot 0 and one of slot 1 per unit; mode 1 takes one of
        // slot 0 per unit and one of slot 2 per two units.
        int units;
        int out;
        if (mode == 0) {
            // For example, 7 in slot 0 and 5 in slot 1 give min(3, 5) = 3 units.
            units = Math.min(count(0) / 2, count(1));
            out = OUT_A;
        } else {
            // For example, 5 in slot 0 and 2 in slot 2 give min(5, 4) = 4 units, which startRun
            // serves with (4 + 1) / 2 = 2 of slot 2.
            units = Math.min(count(0), count(2) * 2);
            // Each unit makes PILLS_PER_UNIT pills, so the free output space is counted in units.
            room /= PILLS_PER_UNIT;
            int cost = solventCost(OUT_B);
            if (cost > 0) {
                units = Math.min(units, solvent / cost);
            }
            out = OUT_B;
        }
        // Both recipes are finally limited by the batch size and the free output space.
        units = Math.min(units, Math.min(size, room));
        return units >= 1 ? new Plan(0, 0, units, out) : null;
    }

    public boolean powered() {
        // Powered means holding enough energy for one full work step, with at least 1 required.
        return !needsEnergy() || energy >= Math.max(1, energyPerSecond() * WORK_EVERY / 20);
    }

    public boolean busy() {
        return batchUnits > 0;
    }

    /**
     * Burn up to {@code ticks} of work, splitting the step at batch boundaries so several
     * batches can finish and start in one call.
     */
    public void advance(int ticks) {
        if (level == null || level.isClientSide || !formed()) {
            running = false;
            return;
        }
        boolean active = false;
        int left = ticks;
        // The guard caps the loop at 64 passes, even when batches take very few ticks.
        for (int guard = 0; guard < 64 && left > 0; guard++) {
            if (batchUnits <= 0 && !startRun()) {
                break; // nothing to run
            }
            // The step is clipped at the batch boundary, so the rest of the ticks go to the next
            // batch; Math.max(1, ...) makes every pass spend at least one tick.
            int step = Math.min(left, Math.max(1, batchLeft));
            // Energy is charged per tick worked, rounded up. For example, 30 per second over a
            // 7-tick step costs ceil(10.5) = 11.
            int cost = needsEnergy() ? (int) Math.ceil(energyPerSecond() * step / 20.0) : 0;
            // Without enough energy the loop stops before any progress, so a step is never half
            // paid.
            if (energy < cost) {
                break;
            }
            energy -= cost;
            batchLeft -= step;
            left -= step;
            active = true;
            // Only worked ticks count toward heat, so an idle plant adds none.
            heatTimer += step;
            if (batchLeft <= 0) {
                finishRun();
            }
        }
        if (heatTimer >= HEAT_TICKS) {
            // The modulo keeps the overshoot for the next minute instead of dropping it.
            heatTimer %= HEAT_TICKS;
            addHeat();
        }
        running = active;
        // setChanged() saves the data; clients are only updated from serverTick when running
        // changes.
        setChanged();
    }

    /** @return true when a batch is now running. */
    private boolean startRun() {
        // Apply a queued mode now that no batch is running.
        if (nextMode >= 0 && reactor()) {
            mode = nextMode;
            nextMode = -1;
            changed();
        }
        Plan plan = plan();
        // Besides a plan, a batch needs at least 1 energy to start when energy is required.
        if (plan == null || (needsEnergy() && energy < 1)) {
            return false;
        }
        // Yield and waste are read before coolant is taken below, so a cooled start keeps its
        // cooling bonus for the whole batch.
        batchYield = plannedYield();
        batchWaste = plannedWaste();
        // Misuse is judged before any coolant is consumed.
        boolean misuse = misused();
        Arrays.fill(batchInputs, 0);
        int u = plan.units();
        if (!reactor()) {
            // Extraction takes only from the planned grade; the output later carries the same
            // grade.
            int n = u * EXTRACTION_RATIO[plan.source()];
            stock[plan.source()][plan.grade()] -= n;
            batchInputs[plan.source()] = n;
        } else if (mode == 0) {
            // Reactor batches take from grade 0 of their input rows.
            stock[0][0] -= 2 * u;
            stock[1][0] -= u;
            batchInputs[0] = 2 * u;
            batchInputs[1] = u;
        } else {
            // One binder per two units, rounded up.
            int binder = (u + 1) / 2;
            stock[0][0] -= u;
            stock[2][0] -= binder;
            batchInputs[0] = u;
            batchInputs[2] = binder;
        }
        // The solvent is taken up front and kept in batchSolvent, so contents() can still count it
        // if the machine breaks mid-batch.
        batchSolvent = solventCost(plan.out()) * u;
        solvent -= batchSolvent;
        batchRecover = reactor() ? 0 : batchSolvent * recoverPercent() / 100;
        // The coolant for one run is used up at the start, and only when there was enough for
        // cooled() to hold.
        if (reactor() && cooled()) {
            coolant -= Config.REACTOR_COOLANT_PER_RUN.get();
        }
        batchUnits = u;
        batchOut = plan.out();
        batchGrade = plan.grade();
        batchTotal = batchTicks();
        batchLeft = batchTotal;
        changed();
        // Misuse: 1 in 10 chance of an explosion when the batch starts.
        if (misuse && Config.REACTOR_EXPLOSIONS.get() && level instanceof ServerLevel server
                && server.getRandom().nextInt(10) == 0) {
            // The explosion uses ExplosionInteraction.NONE, so it does not break blocks.
            blasts++;
            server.explode(null, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                    worldPosition.getZ() + 0.5, 1.5f, Level.ExplosionInteraction.NONE);
        }
        return true;
    }

    private void finishRun() {
        // Reactor pill batches make PILLS_PER_UNIT per unit; every other batch makes one per unit.
        int per = reactor() && batchOut == OUT_B ? PILLS_PER_UNIT : 1;
        int nominal = batchUnits * per;
        // Carry the fractions between batches.
        int scaled = nominal * batchYield + carryYield;
        int gross = scaled / 100;
        carryYield = scaled % 100;
        int wasteScaled = gross * batchWaste + carryWaste;
        int waste = wasteScaled / 100;
        carryWaste = wasteScaled % 100;
        int good = Math.max(0, gross - waste);
        // The output slot's grade index is the batch grade when the slot is graded, and 0 when it
        // is not.
        stock[batchOut][kind.graded(batchOut) ? batchGrade : 0] += good;
        // Recovered solvent is capped at capacity; any amount above it is lost.
        solvent = Math.min(solventCapacity(), solvent + batchRecover);
        lastGood = good;
        lastWaste = waste;
        // batchUnits = 0 ends the batch; batchOut and batchGrade stay until the next startRun
        // overwrites them.
        batchUnits = 0;
        batchLeft = 0;
        batchSolvent = 0;
        batchRecover = 0;
        Arrays.fill(batchInputs, 0);
        changed();
    }

    /** Progress of the running batch, 0..1000. */
    public int progress() {
        if (batchUnits <= 0 || batchTotal <= 0) {
            return 0;
        }
        // Tenths of a percent done. For example, a total of 200 with 50 ticks left gives 750.
        return Math.max(0, Math.min(1000, 1000 * (batchTotal - batchLeft) / batchTotal));
    }

    public int ticksLeft() {
        return batchUnits > 0 ? batchLeft : 0;
    }

    public int batchUnits() {
        return batchUnits;
    }

    public int lastGood() {
        return lastGood;
    }

    public int lastWaste() {
        return lastWaste;
    }

    public boolean running() {
        return running;
    }

    /** Comparator strength: any output reads at least 1, full reads 15. */
    public int signal() {
        int out = outputTotal();
        if (out <= 0) {
            return 0;
        }
        // Below full the strength runs from 1 to 14. For example, 32 of 64 gives 1 + floor(6.5) =
        // 7.
        return out >= outputCapacity() ? 15 : 1 + (int) Math.floor(out * 13.0 / outputCapacity());
    }

    // -- heat --------------------------------------------------------------

    private void addHeat() {
        double heat = reactor() ? Config.REACTOR_HEAT_PER_MINUTE.get() : Config.EXTRACTION_HEAT_PER_MINUTE.get();
        // A non-positive setting, or a level that is not a server level, adds no heat.
        if (heat <= 0 || !(level instanceof ServerLevel server)) {
            return;
        }
        // The filter cuts the heat.
        if (reactor() && hasExtra('P')) {
            // The filter cuts heat by a percentage. For example, 10 with a 40 percent cut gives
            // 6.0.
            heat *= 1.0 - Config.REACTOR_FILTER_HEAT_CUT.get() / 100.0;
        }
        if (heat <= 0) {
            return;
        }
        // Final copy so the lambda below can capture it.
        final double add = heat;
        // The heat goes to the closest meeting point within VILLAGE_RANGE; with none in range,
        // nothing is added.
        server.getPoiManager()
                .findClosest(poi -> poi.is(PoiTypes.MEETING), worldPosition, VILLAGE_RANGE,
                        PoiManager.Occupancy.ANY)
                .ifPresent(home -> VillageHeat.get(server).add(server, home, add));
    }

    // -- dropping the machine ----------------------------------------------

    /** Stock as item stacks for a break, with separate stacks per grade. */
    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        for (int slot = 0; slot < PlantKind.SLOTS; slot++) {
            for (int g = GRADES - 1; g >= 0; g--) {
                // Each grade becomes its own stacks, best grade first, so grades never merge into
                // one stack.
                stacks(out, slot, stock[slot][g], g);
            }
        }
        // Inputs of the running batch.
        for (int slot = 0; slot < PlantKind.INPUTS; slot++) {
            // Inputs held by the running batch are returned as well, all at batchGrade.
            stacks(out, slot, batchInputs[slot], batchGrade);
        }
        // Solvent as full cans; the rest below a can is left to solventRest().
        for (int cans = (solvent + batchSolvent) / CAN; cans > 0; ) {
            int n = Math.min(16, cans);
            out.add(new ItemStack(ModItems.SOLVENT.get(), n));
            cans -= n;
        }
        return out;
    }

    private void stacks(List<ItemStack> out, int slot, int count, int grade) {
        Item item = kind.item(slot);
        // Honour the stack size of any item.
        int max = Math.max(1, new ItemStack(item).getMaxStackSize());
        while (count > 0) {
            int n = Math.min(max, count);
            ItemStack stack = new ItemStack(item, n);
            // Graded slots get the grade set on the stack; ungraded items are returned as plain
            // stacks.
            out.add(kind.graded(slot) ? Grade.with(stack, grade) : stack);
            count -= n;
        }
    }

    /** Solvent left over below a whole can, counting the running batch's solvent. */
    public int solventRest() {
        // For example, 3500 mB plus 1000 mB held by a batch leaves 4500 % 1000 = 500.
        return (solvent + batchSolvent) % CAN;
    }

    /** Solvent refunds only ever leave once. */
    public boolean restGiven() {
        return restGiven;
    }

    public void markRestGiven() {
        // Once set, restGiven() reports true for as long as this block entity exists.
        this.restGiven = true;
    }

    public void setHarvesting(boolean harvesting) {
        this.harvesting = harvesting;
    }

    public boolean harvesting() {
        return harvesting;
    }

    /** Remembers the solvent rest for the dropped item. */
    public void keepRestForDrops(int rest) {
        keptRest = rest;
    }

    public int keptRest() {
        return keptRest;
    }

    /** Solvent rest for the drops: the larger of the current rest and the kept one. */
    public int restForDrops() {
        // The larger value is used, so a rest saved with keepRestForDrops still counts after the
        // tanks were emptied.
        return Math.max(solventRest(), keptRest);
    }

    /** A solvent rest carried by the item joins the compartment, up to capacity. */
    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        // The rest comes from the item's SOLVENT_REST component; negative values add nothing, and
        // the sum is capped at capacity.
        Integer rest = input.get(ModComponents.SOLVENT_REST.get());
        if (rest != null) {
            solvent = Math.min(solventCapacity(), solvent + Math.max(0, rest));
        }
    }

    public int blasts() {
        return blasts;
    }

    /** Empty all stock, solvent and the running batch. */
    public void clear() {
        // Also drops the batch's inputs and solvent, so contents() after clear() returns nothing;
        // the other batch fields are overwritten by the next startRun.
        for (int[] slot : stock) {
            Arrays.fill(slot, 0);
        }
        Arrays.fill(batchInputs, 0);
        solvent = 0;
        batchSolvent = 0;
        batchUnits = 0;
        changed();
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Resetting shownSignal makes the next work step notify comparators again after any
            // change.
            shownSignal = -1;
            // Sends the new data to clients; getUpdateTag supplies the full saved state.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Stock is saved as one flat int array.
        int[] flat = new int[PlantKind.SLOTS * GRADES];
        for (int s = 0; s < PlantKind.SLOTS; s++) {
            // Row s fills indices s * GRADES up to s * GRADES + 3 of the flat array.
            System.arraycopy(stock[s], 0, flat, s * GRADES, GRADES);
        }
        tag.putIntArray("Stock", flat);
        tag.putInt("Solvent", solvent);
        tag.putInt("Coolant", coolant);
        tag.putInt("Energy", energy);
        tag.putInt("Mode", mode);
        tag.putInt("NextMode", nextMode);
        CompoundTag batch = new CompoundTag();
        batch.putInt("Units", batchUnits);
        batch.putInt("Out", batchOut);
        batch.putInt("Grade", batchGrade);
        batch.putInt("Left", batchLeft);
        batch.putInt("Total", batchTotal);
        batch.putInt("Yield", batchYield);
        batch.putInt("Waste", batchWaste);
        batch.putInt("Solvent", batchSolvent);
        batch.putInt("Recover", batchRecover);
        // A clone is stored, so the tag and the live array stay separate.
        batch.putIntArray("Inputs", batchInputs.clone());
        tag.put("Batch", batch);
        tag.putInt("CarryYield", carryYield);
        tag.putInt("CarryWaste", carryWaste);
        tag.putInt("LastGood", lastGood);
        tag.putInt("LastWaste", lastWaste);
        tag.putInt("HeatTimer", heatTimer);
        tag.putInt("Extras", extras);
        tag.putBoolean("Running", running);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing or short array leaves the missing entries at 0, and negative counts load as 0.
        int[] flat = tag.getIntArray("Stock");
        for (int s = 0; s < PlantKind.SLOTS; s++) {
            for (int g = 0; g < GRADES; g++) {
                int i = s * GRADES + g;
                stock[s][g] = i < flat.length ? Math.max(0, flat[i]) : 0;
            }
        }
        solvent = Math.max(0, tag.getInt("Solvent"));
        coolant = Math.max(0, tag.getInt("Coolant"));
        energy = Math.max(0, tag.getInt("Energy"));
        mode = Math.max(0, Math.min(1, tag.getInt("Mode")));
        // Without a NextMode key the pick loads as -1, meaning nothing is queued.
        nextMode = tag.contains("NextMode") ? Math.max(-1, Math.min(1, tag.getInt("NextMode"))) : -1;
        CompoundTag batch = tag.getCompound("Batch");
        batchUnits = Math.max(0, batch.getInt("Units"));
        // Any value other than OUT_B loads as OUT_A.
        batchOut = batch.getInt("Out") == OUT_B ? OUT_B : OUT_A;
        batchGrade = Grade.clamp(batch.getInt("Grade"));
        batchLeft = Math.max(0, batch.getInt("Left"));
        // At least 1, so progress() never divides by zero.
        batchTotal = Math.max(1, batch.getInt("Total"));
        // A missing yield falls back to 100 percent, and a stored yield loads as at least 1.
        batchYield = batch.contains("Yield") ? Math.max(1, batch.getInt("Yield")) : 100;
        batchWaste = Math.max(0, batch.getInt("Waste"));
        batchSolvent = Math.max(0, batch.getInt("Solvent"));
        batchRecover = Math.max(0, batch.getInt("Recover"));
        Arrays.fill(batchInputs, 0);
        int[] in = batch.getIntArray("Inputs");
        for (int i = 0; i < Math.min(in.length, batchInputs.length); i++) {
            batchInputs[i] = Math.max(0, in[i]);
        }
        carryYield = Math.max(0, tag.getInt("CarryYield"));
        carryWaste = Math.max(0, tag.getInt("CarryWaste"));
        lastGood = tag.contains("LastGood") ? tag.getInt("LastGood") : -1;
        lastWaste = Math.max(0, tag.getInt("LastWaste"));
        heatTimer = Math.max(0, tag.getInt("HeatTimer"));
        // The saved bitmask is used until the next structure check recounts it.
        extras = tag.getInt("Extras");
        running = tag.getBoolean("Running");
        // Matching shownRunning to the loaded value keeps the first work step from sending an
        // update that is not needed.
        shownRunning = running;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full saved state, both on chunk load and through the packet below.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so sendBlockUpdated in changed()
        // carries the full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
