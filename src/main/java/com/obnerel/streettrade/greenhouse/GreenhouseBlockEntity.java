/*
 * Runs a greenhouse multiblock controller on the server: every 40 ticks it re-checks the
 * four-layer shape, sets its own and its parts' FORMED state and finds the fan and filter modules,
 * and every 20 ticks it draws water, spends energy, ages the plots and harvests ripe ones.
 * Harvested buds are held twice, as per-grade totals in buds and per strain, genes and grade in
 * strainBuds, and every take path lowers both so they keep agreeing. Seeds returned by harvests go
 * to seedsOut. State changes that clients must see go through changed(), which records what was
 * last sent and pushes a block update. The update tag adds a packed per-plot view plus the module
 * and running flags, which loadAdditional reads only when the tag contains them.
 */
package com.obnerel.streettrade.greenhouse;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.crop.StrainStock;
import com.obnerel.streettrade.multiblock.BuildPlan;
import com.obnerel.streettrade.multiblock.Structure;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the greenhouse multiblock: it checks the shape around it, grows the
 * planted strains with energy and water, and stores the harvested buds and seeds. A
 * fan speeds growth, a filter cuts the heat it adds to the nearest village.
 */
public class GreenhouseBlockEntity extends BlockEntity implements StructureController, BuildPlan.Source {

	/**
	 * What makes a greenhouse. {@code F} frame, {@code G} glass, {@code I} irrigation,
	 * {@code L} lamp rail, {@code A} air inside, {@code V} glass or the fan, {@code P}
	 * glass or the filter.
	 */
	public static final Structure SHAPE = new Structure(
		new String[][] {
			{"FFCFF",
			 "FIIIF",
			 "FIIIF",
			 "FFFFF"},
			{"FGGGF",
			 "GAAAG",
			 "GAAAG",
			 "FGGGF"},
			{"FGGGF",
			 "PAAAG",
			 "GAAAG",
			 "FGVGF"},
			{"FFFFF",
			 "FLLLF",
			 "FLLLF",
			 "FFFFF"}
		},
		Map.of(
			'F', state -> state.is(ModBlocks.GREENHOUSE_FRAME.get()),
			'G', state -> state.is(ModBlocks.GREENHOUSE_GLASS.get()),
			'I', state -> state.is(ModBlocks.GREENHOUSE_IRRIGATION.get()),
			'L', state -> state.is(ModBlocks.GREENHOUSE_LAMP_RAIL.get()),
			'A', BlockState::isAir,
			// Filled either with glass or with the module that may go there
			'V', state -> state.is(ModBlocks.GREENHOUSE_GLASS.get())
			|| state.is(ModBlocks.GREENHOUSE_FAN.get()),
			'P', state -> state.is(ModBlocks.GREENHOUSE_GLASS.get())
			|| state.is(ModBlocks.GREENHOUSE_FILTER.get())));
	/**
	 * Size of the plot array; the number of beds actually used is plotLimit(), which the config
	 * can lower but never raise past this.
	 */
	public static final int BEDS = 6;
	/**
	 * Ticks between structure checks; checkIn starts at 0, so the very first server tick already
	 * checks the shape.
	 */
	private static final int CHECK_EVERY = 40;
	/**
	 * Length of a work pass and also the tick count handed to work(), so growth, water draw and
	 * heat all advance by 20 ticks per pass.
	 */
	private static final int WORK_EVERY = 20;
	/**
	 * Active ticks between heat deposits; 1200 ticks is one minute at 20 ticks a second, matching
	 * the per-minute heat setting.
	 */
	private static final int HEAT_TICKS = 1200;
	/** Search radius for the village meeting point that receives the heat. */
	private static final int VILLAGE_RANGE = 96;
	/** One bucket of water. */
	private static final int BUCKET = 1000;

	/** What a filled spot of the shape is actually made of. */
	public static Block blockFor(char part) {
		// 'V' and 'P' build as plain glass, so a planned greenhouse holds no modules until one is
		// swapped in; every other character falls to the frame block.
		return switch (part) {
			case 'G', 'V', 'P' -> ModBlocks.GREENHOUSE_GLASS.get();
			case 'I' -> ModBlocks.GREENHOUSE_IRRIGATION.get();
			case 'L' -> ModBlocks.GREENHOUSE_LAMP_RAIL.get();
			default -> ModBlocks.GREENHOUSE_FRAME.get();
		};
	}

	/** Age at which a plant is ripe. */
	public static final int MAX_AGE = 7;

	/** One plot's worth of plant. */
	public static final class Plot {
		/** Which strain this plot holds - an index into the {@link Strain} registry. */
		int strain;
		/** The plant's genes, fixed at planting. */
		Genes genes = Genes.NONE;
		/** 0 (just planted) to {@link #MAX_AGE} (ready to harvest). */
		int age;
		/** Growth steps that had water. */
		int tended;
		/**
		 * Ticks gathered toward the next age step; grow() subtracts one step's worth per age
		 * gained, so any remainder carries into the next pass.
		 */
		double progress;

		/**
		 * Callers clamp the strain to 0-127 before this, which fits the signed byte the save
		 * writes.
		 */
		Plot(int strain) {
			this.strain = strain;
		}

		public int strain() {
			return strain;
		}

		public Genes genes() {
			return genes;
		}

		public int age() {
			return age;
		}

		/** Growth steps that had water - at most {@link #MAX_AGE}. */
		public int tended() {
			return tended;
		}

		boolean ripe() {
			return age >= MAX_AGE;
		}
	}

	/**
	 * A null entry is an empty bed; plant() fills the first null index below plotLimit(), and a
	 * harvest sets the entry back to null.
	 */
	private final Plot[] plots = new Plot[BEDS];

	/**
	 * Energy and water are clamped to at least zero on load, and work() only subtracts energy
	 * after powered() has seen enough of it.
	 */
	private int energy;
	private int water;
	/** Harvested buds per quality grade - {@code buds[grade]} is how many are waiting. */
	private final int[] buds = new int[4];
	/** The harvested buds by strain, genes and grade. */
	private final StrainStock strainBuds = new StrainStock();
	/** Seeds handed back by harvests. */
	private final StrainStock seedsOut = new StrainStock();

	/**
	 * Active ticks since the last heat deposit, saved so a partly filled minute survives a reload.
	 */
	private int heatTimer;
	/**
	 * Countdowns lowered on every server tick; checkIn starts at 0 and workIn at a full interval,
	 * so the first work pass comes 20 ticks after placement.
	 */
	private int checkIn;
	private int workIn = WORK_EVERY;
	/** The modules installed, found by {@link #lookForExtras()}. */
	private boolean fan;
	/**
	 * Both module flags are recomputed by lookForExtras on the server and copied from the update
	 * tag on the client.
	 */
	private boolean filter;
	/** Whether plants grew in the last work pass. */
	private boolean running;
	/** Why the shape isn't formed; null once it is. */
	@Nullable
	private Structure.Problem problem;
	/** Whether {@link #checkStructure()} has run at all yet. */
	private boolean checked;
	/** Per plot, the packed age and tended last sent to clients. */
	private int[] shownView = new int[BEDS];
	/**
	 * The running flag as of the last changed(); work() compares against it to decide whether
	 * clients need an update.
	 */
	private boolean shownRunning;
	/**
	 * Client-side packed plot view read by viewOf: age in the low four bits, tended shifted up by
	 * four, or -1 for an empty bed.
	 */
	private int[] view = emptyView();
	@Nullable
	private BuildPlan plan;
	/** The modules before the last {@link #lookForExtras()}, to notice a change. */
	private boolean shownFan;
	private boolean shownFilter;

	public GreenhouseBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.GREENHOUSE.get(), pos, state);
	}

	/** Every plot reads as empty (-1). */
	private static int[] emptyView() {
		int[] out = new int[BEDS];
		Arrays.fill(out, -1);
		return out;
	}

	/**
	 * The structure check runs before work on ticks where both fire, so a shape completed or
	 * broken this tick is already reflected when work calls formed().
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, GreenhouseBlockEntity house) {
		if (--house.checkIn <= 0) {
			house.checkIn = CHECK_EVERY;
			house.checkStructure();
		}
		if (--house.workIn <= 0) {
			house.workIn = WORK_EVERY;
			house.work(WORK_EVERY);
		}
	}

	// --- Structure ---

	/** Whether the FORMED block state is set - kept up to date by the structure check. */
	@Override
	public boolean formed() {
		// Returns false instead of throwing when the current block state lacks the FORMED
		// property.
		return getBlockState().hasProperty(GreenhouseBlock.FORMED)
				&& getBlockState().getValue(GreenhouseBlock.FORMED);
	}

	/** The build plan for this position and facing - cached until either changes. */
	@Override
	public BuildPlan buildPlan() {
		Direction front = getBlockState().getValue(GreenhouseBlock.FACING);
		BuildPlan made = plan;
		// The cached plan is rebuilt whenever the controller's position or facing no longer
		// matches the one it was made for.
		if (made == null || !made.matches(worldPosition, front)) {
			made = SHAPE.plan(worldPosition, front, GreenhouseBlockEntity::blockFor);
			plan = made;
		}
		return made;
	}

	/** "Standing" is the same thing for a greenhouse. */
	@Override
	public boolean standing() {
		return formed();
	}

	/** Why the shape isn't formed, checking it first if that hasn't happened yet. */
	@Nullable
	public Structure.Problem problem() {
		// Lazy first check for callers that ask before the first server tick; on the client
		// checkStructure only computes the problem and touches nothing in the world.
		if (!checked) {
			checkStructure();
		}
		return problem;
	}

	public boolean hasFan() {
		return fan;
	}

	public boolean hasFilter() {
		return filter;
	}

	/** Re-checks the shape, updates the parts and the FORMED state. */
	@Override
	public void checkStructure() {
		// The level is null before the entity is placed into a world, and the shape can't be read
		// without it.
		if (level == null) {
			return;
		}
		// Set before the check so problem() never triggers a second check for the same state.
		checked = true;
		problem = SHAPE.firstProblem(level, worldPosition,
			getBlockState().getValue(GreenhouseBlock.FACING));
		// The client keeps the computed problem for display but leaves block changes, sounds and
		// part links to the server.
		if (level.isClientSide) {
			return;
		}
		boolean now = problem == null;
		// Read from the block state before anything is changed, so it reflects the previous
		// check's result.
		boolean was = formed();
		if (now) {
			// Modules are only looked up while formed; when the shape breaks, fan and filter keep
			// their last values.
			lookForExtras();
		}
		// Parts are updated while formed, and once more when it breaks
		if (now || was) {
			// Formed to formed refreshes the parts on every check, formed to broken unlinks them
			// once, and broken to broken does nothing.
			showParts(now);
		}
		if (now != was) {
			// UPDATE_ALL updates neighbours and clients; the lower door pitch marks forming and the
			// higher one breaking.
			level.setBlock(worldPosition, getBlockState().setValue(GreenhouseBlock.FORMED, now), Block.UPDATE_ALL);
			level.playSound(null, worldPosition,
				now ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
				SoundSource.BLOCKS, 1f, now ? 0.7f : 0.9f);
		}
		// A fan or filter added or removed also needs a client update
		if (now != was || (now && (fan != shownFan || filter != shownFilter))) {
			// shownFan and shownFilter hold the values from before this check's lookForExtras, so
			// a module swapped in or out is caught in this check.
			changed();
		}
	}

	/** Which modules the shape holds right now - read from the blocks actually in it. */
	private void lookForExtras() {
		// The previous flags are saved before the reset so checkStructure can tell whether a
		// module changed.
		shownFan = fan;
		shownFilter = filter;
		fan = false;
		filter = false;
		Direction facing = getBlockState().getValue(GreenhouseBlock.FACING);
		String[][] layers = SHAPE.layers();
		// Walks every cell of every layer and maps it through the facing to a world position; the
		// |= keeps a flag true once any matching cell holds the module.
		for (int y = 0; y < layers.length; y++) {
			for (int r = 0; r < layers[y].length; r++) {
				for (int c = 0; c < layers[y][r].length(); c++) {
					char ch = layers[y][r].charAt(c);
					if (ch == 'V') {
						fan |= level.getBlockState(SHAPE.position(worldPosition, facing, y, r, c))
							.is(ModBlocks.GREENHOUSE_FAN.get());
					} else if (ch == 'P') {
						filter |= level.getBlockState(SHAPE.position(worldPosition, facing, y, r, c))
							.is(ModBlocks.GREENHOUSE_FILTER.get());
					}
				}
			}
		}
	}

	/** Whether {@code pos} is one of this shape's blocks. */
	@Override
	public boolean holds(BlockPos pos) {
		// A one-element array lets the lambda set the result; every part is still visited after a
		// match.
		boolean[] found = new boolean[1];
		SHAPE.forEachPart(worldPosition, getBlockState().getValue(GreenhouseBlock.FACING),
			part -> found[0] |= part.equals(pos));
		return found[0];
	}

	/** Sets FORMED and the controller link on every part of the shape. When unforming,
	 *  parts owned by another controller are left alone. */
	public void showParts(boolean formed) {
		if (level == null || level.isClientSide) {
			return;
		}
		SHAPE.forEachPart(worldPosition, getBlockState().getValue(GreenhouseBlock.FACING), pos -> {
			// When unforming, a part claimed by a different controller is skipped so that
			// controller keeps its link.
			if (!formed && StructurePartBlock.ownedByOther(level, pos, worldPosition)) {
				return;
			}
			// Unloaded parts are never read; when unforming the link is still cleared by position
			// alone.
			if (!level.isLoaded(pos)) {
				if (!formed) {
					StructurePartBlock.link(level, pos.immutable(), null);
				}
				return;
			}
			BlockState part = level.getBlockState(pos);
			// Only blocks with a FORMED property are changed, and only when the value differs;
			// UPDATE_CLIENTS sends the change to clients without neighbour updates.
			if (part.hasProperty(StructurePartBlock.FORMED)
					&& part.getValue(StructurePartBlock.FORMED) != formed) {
				level.setBlock(pos, part.setValue(StructurePartBlock.FORMED, formed), Block.UPDATE_CLIENTS);
			}
			// The link points at this controller only while forming and only for real part blocks;
			// every other case clears it.
			StructurePartBlock.link(level, pos.immutable(),
				formed && part.getBlock() instanceof StructurePartBlock ? worldPosition : null);
		});
	}

	// --- Plots ---

	public static int plotLimit() {
		// Caps the config value at the array size, so a setting of 10 still gives 6 beds.
		return Math.min(BEDS, Config.GREENHOUSE_PLOTS.get());
	}

	public Plot plot(int index) {
		// Returns null for an empty bed; the index must lie within 0 to BEDS-1.
		return plots[index];
	}

	public int planted() {
		int n = 0;
		// Only beds below plotLimit() count, so plants left past a lowered limit aren't counted
		// here, though contents() and the save still include them.
		for (int i = 0; i < plotLimit(); i++) {
			if (plots[i] != null) {
				n++;
			}
		}
		return n;
	}

	/** Plots that are planted and not ripe yet. */
	public int growing() {
		int n = 0;
		for (int i = 0; i < plotLimit(); i++) {
			if (plots[i] != null && !plots[i].ripe()) {
				n++;
			}
		}
		return n;
	}

	public int freeBeds() {
		return plotLimit() - planted();
	}

	// --- Energy & water ---

	public int energy() {
		return energy;
	}

	public int water() {
		return water;
	}

	public static int energyCapacity() {
		return Config.GREENHOUSE_ENERGY_CAPACITY.get();
	}

	public static int waterCapacity() {
		return Config.GREENHOUSE_WATER_CAPACITY.get();
	}

	/** Adds energy up to the capacity. Returns how much was actually taken. */
	public int receiveEnergy(int max, boolean simulate) {
		// The outer max keeps the result at least zero, so a negative request or a full store
		// takes nothing; simulate reports the amount without storing it.
		int take = Math.max(0, Math.min(max, Math.min(energyCapacity() - energy, energyCapacity())));
		if (!simulate && take > 0) {
			energy += take;
			setChanged();
		}
		return take;
	}

	/** Adds water up to the capacity. Returns how much was actually taken. */
	public int receiveWater(int max, boolean simulate) {
		// Example: capacity 8000, water 7500, max 1000 takes 500; with simulate true the tank
		// stays at 7500.
		int take = Math.max(0, Math.min(max, waterCapacity() - water));
		if (!simulate && take > 0) {
			water += take;
			setChanged();
		}
		return take;
	}

	/** Pours one bucket of water, if there's a bucket's worth of room. Returns true when
	 *  it did. */
	public boolean pourBucket() {
		// All or nothing: with only 999 units of room it pours nothing rather than part of a
		// bucket.
		if (waterCapacity() - water < BUCKET) {
			return false;
		}
		receiveWater(BUCKET, false);
		return true;
	}

	/** Whether there's energy for a work pass, or no energy is required. */
	public boolean powered() {
		return !Config.GREENHOUSE_REQUIRES_ENERGY.get() || energy >= energyPerWork();
	}

	private static int energyPerWork() {
		// Per-second rate times the pass length in seconds; the multiplication comes first, so a
		// rate of 30 gives 30 * 20 / 20 = 30 per pass.
		return Config.GREENHOUSE_ENERGY_PER_SECOND.get() * WORK_EVERY / 20;
	}

	/** Keys of what the greenhouse still needs or offers; empty while not formed. */
	public List<String> todo() {
		// Keys are added in the order power, fill_water, plant, collect; collect_full takes the
		// place of collect once the grade totals reach the output capacity.
		List<String> todo = new ArrayList<>(4);
		if (!formed()) {
			return todo;
		}
		if (!powered()) {
			todo.add("power");
		}
		if (!watered()) {
			todo.add("fill_water");
		}
		if (freeBeds() > 0) {
			todo.add("plant");
		}
		if (totalBuds() >= Config.GREENHOUSE_OUTPUT_CAPACITY.get()) {
			todo.add("collect_full");
		} else if (totalBuds() > 0 || totalSeeds() > 0) {
			todo.add("collect");
		}
		return todo;
	}

	/** Whether the tank holds enough water for one growth step. */
	public boolean watered() {
		return water >= Config.GREENHOUSE_WATER_PER_STEP.get();
	}

	/** Growth speed in percent of base: the fan's bonus, scaled by the strain's own
	 *  growth percent. */
	private int speedPercent(int strainIndex) {
		// Example: fan bonus 50 and strain growth 80 give 150 * 80 / 100 = 120; an unknown strain
		// index leaves the fan speed as is, and the floor of 1 keeps stepTicks from dividing by
		// zero.
		int speed = 100 + (fan ? Config.GREENHOUSE_FAN_SPEED.get() : 0);
		Strain strain = level == null ? null : Strain.byIndex(level.registryAccess(), strainIndex);
		if (strain != null) {
			speed = speed * strain.growthPercent() / 100;
		}
		return Math.max(1, speed);
	}

	/** Ticks one growth step costs - the base interval over the speed, shortened
	 *  further by a growth gene above 1. */
	private double stepTicks(Plot plot) {
		// Example: base step 600 ticks at speed 120 gives 500 ticks per age; only a genes growth
		// value above 1 divides it further.
		double ticks = Config.GREENHOUSE_STEP_TICKS.get() * 100.0 / speedPercent(plot.strain);
		return plot.genes.growth() > 1 ? ticks / com.obnerel.streettrade.crop.BreedingRules.growthFactor(plot.genes) : ticks;
	}

	/** Plants a strain without genes in the first free plot; false if there's no room. */
	public boolean plant(int strainIndex) {
		return plant(strainIndex, Genes.NONE);
	}

	/** Plants a strain with the given genes in the first free plot; null genes count as
	 *  {@link Genes#NONE}. False if not formed or there's no room. */
	public boolean plant(int strainIndex, Genes genes) {
		// Refuses unless formed, so seeds can't be planted into a broken greenhouse.
		if (!formed()) {
			return false;
		}
		for (int i = 0; i < plotLimit(); i++) {
			if (plots[i] == null) {
				// Clamped to 0-127 so the strain fits the signed byte written by saveAdditional.
				Plot plot = new Plot(Math.max(0, Math.min(127, strainIndex)));
				plot.genes = genes == null ? Genes.NONE : genes;
				plots[i] = plot;
				// changed() rather than setChanged() so the renderer shows the new plant at once.
				changed();
				return true;
			}
		}
		return false;
	}

	// --- Simulation ---

	public void work(int ticks) {
		if (level == null || level.isClientSide) {
			return;
		}
		// Water is drawn on every formed pass, even with nothing growing, so the tank fills while
		// idle.
		boolean active = false;
		if (formed()) {
			drawWaterFromSource(ticks);
			int growing = growing();
			// Energy is charged only on passes with at least one unripe plant and enough power,
			// and it is taken before growth.
			if (growing > 0 && powered()) {
				active = true;
				if (Config.GREENHOUSE_REQUIRES_ENERGY.get()) {
					energy -= energyPerWork();
				}
				grow(ticks);
				setChanged();
			}
			// Harvesting runs on every formed pass, powered or not, so ripe plots empty as soon as
			// the output has room.
			harvestRipe(false);
			if (active) {
				// Only active passes count; subtracting instead of resetting keeps any overshoot,
				// so 60 active passes of 20 ticks give exactly one deposit.
				heatTimer += ticks;
				if (heatTimer >= HEAT_TICKS) {
					heatTimer -= HEAT_TICKS;
					addHeat();
				}
			}
		}
		// A broken greenhouse always reads as not running.
		running = active;
		// Clients are updated only when the running flag or a plot's packed view changed since the
		// last push; other passes just mark the data dirty.
		if (running != shownRunning || viewChanged()) {
			changed();
		}
	}

	private void grow(int ticks) {
		int perStep = Config.GREENHOUSE_WATER_PER_STEP.get();
		for (int i = 0; i < plotLimit(); i++) {
			Plot plot = plots[i];
			if (plot == null || plot.ripe()) {
				continue;
			}
			// A step shorter than the pass ages a plant several times at once: with an 8-tick
			// step, 20 ticks give two ages and leave 4 ticks of progress.
			plot.progress += ticks;
			double step = stepTicks(plot);
			while (plot.progress >= step && !plot.ripe()) {
				plot.progress -= step;
				plot.age++;
				// Only a step that gets its water counts as tended
				if (water >= perStep) {
					// A dry step still ages the plant, but its tended count doesn't rise, and
					// tended feeds the grade at harvest through Grade.fromTended.
					water -= perStep;
					plot.tended = Math.min(MAX_AGE, plot.tended + 1);
				}
			}
		}
	}

	/** Fills the tank while a water source block lies under one of the irrigation
	 *  blocks of the bottom layer. */
	private void drawWaterFromSource(int ticks) {
		// The rate is per second and scaled by ticks / 20, so a rate of 50 over a 20-tick pass
		// adds 50; receiveWater caps the result at capacity.
		int rate = Config.GREENHOUSE_WATER_FROM_SOURCE.get();
		if (rate <= 0 || water >= waterCapacity() || !(level instanceof ServerLevel)) {
			return;
		}

		Direction facing = getBlockState().getValue(GreenhouseBlock.FACING);
		String[][] layers = SHAPE.layers();
		for (int r = 0; r < layers[0].length; r++) {
			for (int c = 0; c < layers[0][r].length(); c++) {
				// Only the 'I' cells of the bottom layer are tested, and the first water source
				// found ends the search, so extra sources don't add more water.
				if (layers[0][r].charAt(c) != 'I') {
					continue;
				}
				// The block directly beneath the irrigation cell, outside the shape itself.
				BlockPos under = SHAPE.position(worldPosition, facing, 0, r, c).below();
				FluidState fluid = level.getFluidState(under);
				if (fluid.isSource() && fluid.is(Fluids.WATER)) {
					receiveWater(rate * ticks / 20, false);
					return;
				}
			}
		}
	}

	/** Harvests every ripe plot into the bud and seed stock. Unless {@code force}d, it
	 *  stops once the output is at capacity and leaves the rest standing. */
	private void harvestRipe(boolean force) {
		// Capacity is checked before each ripe plot, so one harvest can push the totals past
		// capacity; contents() passes force to harvest everything.
		RandomSource random = level.random;
		for (int i = 0; i < plotLimit(); i++) {
			Plot plot = plots[i];
			if (plot == null || !plot.ripe()) {
				continue;
			}
			if (!force && totalBuds() >= Config.GREENHOUSE_OUTPUT_CAPACITY.get()) {
				return;
			}
			// Base yield, scaled by the strain's and the genes' harvest percent
			int count = 3 + random.nextInt(4);
			Strain strain = Strain.byIndex(level.registryAccess(), plot.strain);
			count = com.obnerel.streettrade.crop.BreedingRules.scale(count,
				com.obnerel.streettrade.crop.BreedingRules.harvestPercent(strain, plot.genes), random);
			// The potency grade comes from how well it was tended and the genes
			int grade = com.obnerel.streettrade.crop.BreedingRules.potencyGrade(
				com.obnerel.streettrade.quality.Grade.fromTended(plot.tended), plot.genes, random);
			// The grade total and the strain stock rise by the same count, which the take methods
			// rely on to keep them equal.
			buds[grade] += count;
			strainBuds.add(plot.strain, plot.genes, grade, count);
			// Bred plants always hand a seed back; others only by chance
			int chance = Config.SEED_RETURN_PERCENT.get();
			// A plant counts as bred when it carries genes or its strain lists parents; either way
			// it returns one seed at grade 0.
			boolean bred = !plot.genes.isNone() || (strain != null && !strain.parents().isEmpty());
			if (bred || (chance > 0 && random.nextInt(100) < chance)) {
				seedsOut.add(plot.strain, plot.genes, 0, 1);
			}
			// Frees the bed so the next plant() can use it.
			plots[i] = null;
			changed();
		}
	}

	private void addHeat() {
		double heat = Config.GREENHOUSE_HEAT_PER_MINUTE.get();
		if (heat <= 0 || !(level instanceof ServerLevel server)) {
			return;
		}
		if (filter) {
			// Example: 10 heat with a 40 percent cut leaves 6; a cut of 100 or more leaves nothing
			// and the next check returns.
			heat *= 1 - Config.GREENHOUSE_FILTER_HEAT_CUT.get() / 100.0;
		}
		if (heat <= 0) {
			return;
		}
		// The lambda needs an effectively final copy, because heat is reassigned above.
		double add = heat;
		// The heat goes to the nearest village meeting point in range
		// With no meeting point within 96 blocks the heat is simply not added anywhere.
		server.getPoiManager()
			.findClosest(holder -> holder.is(PoiTypes.MEETING), worldPosition, VILLAGE_RANGE,
				PoiManager.Occupancy.ANY)
			.ifPresent(home -> VillageHeat.get(server).add(server, home, add));
	}

	// --- Harvest ---

	public int totalBuds() {
		// Sums the grade totals, not the strain stock; the two are kept equal by the take and
		// harvest paths.
		int n = 0;
		for (int b : buds) {
			n += b;
		}
		return n;
	}

	/** Buds waiting at one quality grade. */
	public int budCount(int grade) {
		// Grade.clamp keeps the array index in range for any grade passed in.
		return buds[Grade.clamp(grade)];
	}

	/** The best grade that has anything in it, or -1. */
	public int topBudGrade() {
		for (int g = Grade.TOP; g >= 0; g--) {
			if (buds[g] > 0) {
				return g;
			}
		}
		return -1;
	}

	/**
	 * Takes up to {@code max} buds. {@code grade >= 0} takes only that grade;
	 * {@code grade < 0} takes the best grades first. Returns what was actually taken
	 * per grade.
	 */
	public int[] takeBuds(int max, int grade) {
		// Example: buds [0,2,5,1], max 4, grade -1 takes 1 from grade 3 and 3 from grade 2,
		// returning [0,0,3,1]; the same amounts leave strainBuds in entries() order.
		int[] taken = new int[4];
		int left = max;
		for (int g = Grade.TOP; g >= 0 && left > 0; g--) {
			if (grade >= 0 && g != grade) {
				continue;
			}
			int n = Math.min(left, buds[g]);
			buds[g] -= n;
			taken[g] = n;
			left -= n;
			// Take the same amount of this grade out of the strain stock
			int rest = n;
			for (java.util.Map.Entry<StrainStock.Key, Integer> e : strainBuds.entries()) {
				if (rest <= 0) {
					break;
				}
				if (e.getKey().grade() == g) {
					rest -= strainBuds.take(e.getKey(), rest);
				}
			}
		}
		// Clients are only told when something was actually taken.
		if (left < max) {
			changed();
		}
		return taken;
	}

	/** The strain a claim of this grade would take, without taking anything (-1 if none). */
	public int firstBudStrain(int grade) {
		StrainStock.Key key = firstBudKey(grade);
		return key == null ? -1 : key.strain();
	}

	/** The identity a claim of this grade would take, without taking anything. */
	@Nullable
	public StrainStock.Key firstBudKey(int grade) {
		int g = Grade.clamp(grade);
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : strainBuds.entries()) {
			if (e.getKey().grade() == g) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The first identity at the best grade in stock. */
	@Nullable
	public StrainStock.Key firstBudKey() {
		int grade = topBudGrade();
		return grade < 0 ? null : firstBudKey(grade);
	}

	/** Buds of one kind in stock - strain AND grade. */
	public int budCount(int strain, int grade) {
		return strainBuds.count(strain, Grade.clamp(grade));
	}

	/** Every bud of one identity in stock. */
	public int budCount(StrainStock.Key key) {
		return strainBuds.count(key);
	}

	/** A stack of up to 64 buds of the first identity at the best grade. */
	public ItemStack budStack() {
		// The identity comes from the best grade present, and the stack holds at most 64 of that
		// single entry.
		StrainStock.Key key = firstBudKey();
		return key == null ? ItemStack.EMPTY
			: key.stack(ModItems.WEED_BUD.get(), Math.min(64, budCount(key)));
	}

	/** A bud stack with its grade and strain set. */
	public static ItemStack budStack(int strain, int grade, int count) {
		// Sets the grade on a fresh bud stack first, then the strain, without touching any stock.
		return Strain.with(Grade.with(new ItemStack(com.obnerel.streettrade.registry.ModItems.WEED_BUD.get(), count), grade), strain);
	}

	/** Takes up to {@code max} buds of the first stock entry with this strain and grade.
	 *  Returns what went. */
	public int takeBuds(int max, int grade, int strain) {
		// Takes only from the first matching entry in entries() order, so the genes of that key
		// decide which variant goes even when several match.
		int g = Grade.clamp(grade);
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : strainBuds.entries()) {
			if (e.getKey().strain() == strain && e.getKey().grade() == g) {
				return takeBuds(e.getKey(), max);
			}
		}
		return 0;
	}

	/** Takes up to {@code max} buds of one identity. */
	public int takeBuds(StrainStock.Key key, int max) {
		// The stock is taken from first, and the grade total drops by what actually came out; the
		// max keeps it from going below zero.
		int n = strainBuds.take(key, max);
		if (n > 0) {
			// Keep the grade totals in agreement
			buds[key.grade()] = Math.max(0, buds[key.grade()] - n);
			changed();
		}
		return n;
	}

	/** Takes every bud as stacks and empties the stock. */
	public List<ItemStack> takeAllBuds() {
		// The stacks are built before the stores are cleared, since budStacks reads strainBuds.
		List<ItemStack> out = budStacks();
		Arrays.fill(buds, 0);
		strainBuds.clear();
		if (!out.isEmpty()) {
			changed();
		}
		return out;
	}

	/** Stacks of at most 64 per stock entry, best grade first. */
	private List<ItemStack> budStacks() {
		// Walks the entries once per grade from 3 down to 0; each entry is split into stacks of
		// 64, so 150 buds become 64, 64 and 22.
		List<ItemStack> out = new ArrayList<>();
		for (int g = Grade.TOP; g >= 0; g--) {
			for (java.util.Map.Entry<StrainStock.Key, Integer> e : strainBuds.entries()) {
				if (e.getKey().grade() != g) {
					continue;
				}
				for (int left = e.getValue(); left > 0;) {
					int n = Math.min(64, left);
					out.add(e.getKey().stack(ModItems.WEED_BUD.get(), n));
					left -= n;
				}
			}
		}
		return out;
	}

	// --- Seeds out ---

	public int seedCount(int strain) {
		return seedsOut.countStrain(strain);
	}

	public int firstSeedStrain() {
		StrainStock.Key key = firstSeedKey();
		return key == null ? -1 : key.strain();
	}

	@Nullable
	public StrainStock.Key firstSeedKey() {
		// The first entry in the stock's own order, whatever its grade or genes.
		List<java.util.Map.Entry<StrainStock.Key, Integer>> all = seedsOut.entries();
		return all.isEmpty() ? null : all.get(0).getKey();
	}

	/** A stack of up to 64 seeds of the first seed entry. */
	public ItemStack seedStack() {
		StrainStock.Key key = firstSeedKey();
		return key == null ? ItemStack.EMPTY
			: key.stack(ModItems.WEED_SEED.get(), Math.min(64, seedsOut.count(key)));
	}

	/** Seeds across every stock entry. */
	public int totalSeeds() {
		return seedsOut.count();
	}

	public int takeSeeds(int max, int strain) {
		// Sums across every entry of the strain, whatever the genes, until max is reached.
		int n = 0;
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : seedsOut.entries()) {
			if (e.getKey().strain() == strain && n < max) {
				n += seedsOut.take(e.getKey(), max - n);
			}
		}
		if (n > 0) {
			changed();
		}
		return n;
	}

	public int takeSeeds(StrainStock.Key key, int max) {
		int n = seedsOut.take(key, max);
		if (n > 0) {
			changed();
		}
		return n;
	}

	/** Takes every seed as stacks and empties the seed stock. */
	public List<ItemStack> takeAllSeeds() {
		List<ItemStack> out = seedsOut.stacks(ModItems.WEED_SEED.get());
		seedsOut.clear();
		if (!out.isEmpty()) {
			changed();
		}
		return out;
	}

	/** Comparator output: 15 with anything to collect, otherwise scaled by planted plots. */
	public int signal() {
		// Example with 6 beds: 3 planted gives 1 + floor(0.5 * 13) = 7 and all 6 give 14, so only
		// something to collect reaches 15, and nothing planted gives 0.
		if (totalBuds() > 0 || totalSeeds() > 0) {
			return 15;
		}
		int planted = planted();
		return planted <= 0 ? 0 : 1 + (int) Math.floor(planted / (double) Math.max(1, plotLimit()) * 13);
	}

	/** Average ripeness of the planted plots, 0-1000, for the gui. */
	public int progress() {
		double sum = 0;
		int n = 0;
		for (int i = 0; i < plotLimit(); i++) {
			Plot plot = plots[i];
			if (plot == null) {
				continue;
			}
			double step = stepTicks(plot);
			// An unripe plot counts its age plus its share of the current step, capped at 1: age 3
			// halfway through a step is 3.5 of 7, which gives 500.
			sum += plot.ripe() ? MAX_AGE : plot.age + Math.min(1, plot.progress / step);
			n++;
		}
		return n == 0 ? 0 : (int) Math.round(sum / n / MAX_AGE * 1000);
	}

	/** Whole ticks until the FIRST plot is ripe (0 = already ripe, -1 = nothing planted). */
	public long ticksUntilRipe() {
		double best = -1;
		for (int i = 0; i < plotLimit(); i++) {
			Plot plot = plots[i];
			if (plot == null) {
				continue;
			}
			double step = stepTicks(plot);
			// Example: a 500-tick step, age 5 and 100 ticks of progress leave 2 * 500 - 100 = 900;
			// the estimate uses the current speed, so adding or removing the fan changes it.
			double left = plot.ripe() ? 0 : (MAX_AGE - plot.age) * step - plot.progress;
			if (best < 0 || left < best) {
				best = left;
			}
		}
		return best < 0 ? -1 : (long) Math.ceil(best);
	}

	/** Everything inside (buds, seeds, planted strains) as items, ripe plots harvested
	 *  first. */
	public List<ItemStack> contents() {
		List<ItemStack> out = new ArrayList<>();
		if (level != null) {
			// Forced harvest turns ripe plots into buds first, even past capacity; this changes
			// the stored state and doesn't clear it.
			harvestRipe(true);
		}
		out.addAll(budStacks());
		out.addAll(seedsOut.stacks(ModItems.WEED_SEED.get()));
		// Planted plots come back as seeds with their strain and genes
		for (Plot plot : plots) {
			if (plot != null) {
				out.add(Genes.with(com.obnerel.streettrade.crop.StrainSeedItem.with(
						new ItemStack(ModItems.WEED_SEED.get()), plot.strain), plot.genes));
			}
		}
		return out;
	}

	public void clear() {
		// The heat timer, modules and view are untouched, and only setChanged runs, so clients
		// aren't told.
		Arrays.fill(plots, null);
		Arrays.fill(buds, 0);
		strainBuds.clear();
		seedsOut.clear();
		energy = 0;
		water = 0;
		setChanged();
	}

	// --- Sync + persistence ---

	/** Whether any plot's packed age and tended differs from what clients last got. */
	private boolean viewChanged() {
		if (shownView == null || shownView.length != BEDS) {
			return true;
		}
		for (int i = 0; i < BEDS; i++) {
			Plot plot = plots[i];
			// Same packing as packedView: age 5 with tended 3 gives 5 | 48 = 53, and an empty bed
			// reads -1.
			int now = plot == null ? -1 : plot.age | plot.tended << 4;
			if (shownView[i] != now) {
				return true;
			}
		}
		return false;
	}

	private int[] packedView() {
		int[] out = emptyView();
		for (int i = 0; i < BEDS; i++) {
			Plot plot = plots[i];
			if (plot != null) {
				out[i] = plot.age | plot.tended << 4;
			}
		}
		return out;
	}

	/** Packed view of plot {@code index} (-1 empty) - for the renderer. */
	public int viewOf(int index) {
		return view[index];
	}

	public boolean running() {
		return running;
	}

	/** The one write that also wakes the comparator and the clients. */
	private void changed() {
		// On the server this records what clients are about to see, so work() compares against it;
		// the neighbour update refreshes comparators reading signal(), and sendBlockUpdated sends
		// getUpdatePacket to clients.
		setChanged();
		if (level != null && !level.isClientSide) {
			shownView = packedView();
			shownRunning = running;
			level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);

		ListTag list = new ListTag();
		for (int i = 0; i < BEDS; i++) {
			Plot plot = plots[i];
			if (plot == null) {
				continue;
			}
			CompoundTag p = new CompoundTag();
			// The slot index is saved with each plot so empty beds in between come back empty.
			p.putByte("Slot", (byte) i);
			p.putByte("Strain", (byte) plot.strain);
			// Left out for plants without genes
			if (!plot.genes.isNone()) {
				p.putInt("Genes", plot.genes.pack());
			}
			p.putByte("Age", (byte) plot.age);
			p.putByte("Tended", (byte) plot.tended);
			p.putDouble("Progress", plot.progress);
			list.add(p);
		}
		tag.put("Plots", list);

		tag.putInt("Energy", energy);
		tag.putInt("Water", water);
		// A clone, so the tag holds its own array and later changes to buds don't alter it.
		tag.putIntArray("Buds", buds.clone());
		// Plain stock as STRAIN*4+GRADE counts for 8 strains; keys with genes are saved
		// separately below
		int plainStrains = 8;
		int[] flat = new int[plainStrains * 4];
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : strainBuds.entries()) {
			if (e.getKey().plain()) {
				flat[e.getKey().strain() * 4 + e.getKey().grade()] += e.getValue();
			}
		}
		tag.putIntArray("StrainBuds", flat);
		int[] seeds = new int[plainStrains];
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : seedsOut.entries()) {
			if (e.getKey().plain()) {
				seeds[e.getKey().strain()] += e.getValue();
			}
		}
		tag.putIntArray("SeedsOut", seeds);
		// saveExtra returns null when there is nothing extra, and then the key is left out of the
		// tag.
		net.minecraft.nbt.ListTag geneBuds = strainBuds.saveExtra();
		if (geneBuds != null) {
			tag.put("GeneBuds", geneBuds);
		}
		net.minecraft.nbt.ListTag geneSeeds = seedsOut.saveExtra();
		if (geneSeeds != null) {
			tag.put("GeneSeeds", geneSeeds);
		}

		tag.putInt("HeatTimer", heatTimer);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);

		// Cleared first so a bed missing from the list comes back empty.
		Arrays.fill(plots, null);
		ListTag list = tag.getList("Plots", Tag.TAG_COMPOUND);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag p = list.getCompound(i);
			int slot = p.getByte("Slot");
			// Slots outside the array are skipped rather than loaded.
			if (slot < 0 || slot >= BEDS) {
				continue;
			}
			Plot plot = new Plot(Math.max(0, Math.min(127, p.getByte("Strain"))));
			plot.genes = Genes.unpack(p.getInt("Genes"));
			// Age and tended are clamped to 0-MAX_AGE and progress to at least zero.
			plot.age = Math.max(0, Math.min(MAX_AGE, p.getByte("Age")));
			plot.tended = Math.max(0, Math.min(MAX_AGE, p.getByte("Tended")));
			plot.progress = Math.max(0, p.getDouble("Progress"));
			plots[slot] = plot;
		}

		energy = Math.max(0, tag.getInt("Energy"));
		water = Math.max(0, tag.getInt("Water"));
		// The grade totals come first; the strain stock is filled up to them
		Arrays.fill(buds, 0);
		// The grade totals are read first and bound everything else: the strain stock is only
		// filled up to them.
		int[] b = tag.getIntArray("Buds");
		for (int i = 0; i < Math.min(b.length, buds.length); i++) {
			buds[i] = Math.max(0, b[i]);
		}
		strainBuds.clear();
		StrainStock genetic = new StrainStock();
		genetic.loadExtra(tag, "GeneBuds", Integer.MAX_VALUE);
		// Per-grade room left; gene entries go in first, so a grade total of 10 with 4 gene buds
		// leaves 6 for plain strains.
		int[] left = buds.clone();
		for (java.util.Map.Entry<StrainStock.Key, Integer> e : genetic.entries()) {
			int g = e.getKey().grade();
			int n = Math.min(left[g], e.getValue());
			strainBuds.add(e.getKey(), n);
			left[g] -= n;
		}
		// Plain strain counts next; whatever of a grade is left goes to strain 0
		int[] flat = tag.getIntArray("StrainBuds");
		for (int g = 0; g <= Grade.TOP; g++) {
			// Plain strains 7 down to 1 each take at most what is left, and the rest, including
			// strain 0's own count, goes to strain 0, so each grade's stock sums exactly to its
			// total.
			for (int st = 7; st >= 1; st--) {
				int i = st * 4 + g;
				int n = i < flat.length ? Math.max(0, Math.min(left[g], flat[i])) : 0;
				strainBuds.add(st, Genes.NONE, g, n);
				left[g] -= n;
			}
			strainBuds.add(0, Genes.NONE, g, left[g]);
		}
		seedsOut.clear();
		// Plain seeds for the first 8 strains come from the array; seeds with genes are then added
		// without any cap.
		int[] s = tag.getIntArray("SeedsOut");
		for (int i = 0; i < Math.min(s.length, 8); i++) {
			seedsOut.add(i, Genes.NONE, 0, Math.max(0, s[i]));
		}
		seedsOut.loadExtra(tag, "GeneSeeds", Integer.MAX_VALUE);

		heatTimer = Math.max(0, tag.getInt("HeatTimer"));

		// Client view data, only present in the update tag
		if (tag.contains("View")) {
			// On the client the renderer view, modules and running flag are replaced from the
			// server's update tag.
			int[] v = tag.getIntArray("View");
			view = emptyView();
			for (int i = 0; i < Math.min(v.length, BEDS); i++) {
				view[i] = v[i];
			}
			fan = tag.getBoolean("Fan");
			filter = tag.getBoolean("Filter");
			running = tag.getBoolean("Running");
		} else {
			// A save file has no View, so the view is rebuilt from the loaded plots and viewOf
			// still works.
			view = packedView();
		}
	}

	// --- Client sync ---

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Full save data plus the client-only view and flags; this tag is what loadAdditional
		// receives on the client.
		CompoundTag tag = super.getUpdateTag(registries);
		saveAdditional(tag, registries);
		// The renderer's view of the plots and the modules ride along
		tag.putIntArray("View", packedView());
		tag.putBoolean("Fan", fan);
		tag.putBoolean("Filter", filter);
		tag.putBoolean("Running", running);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		// The packet is built from getUpdateTag and is sent whenever changed() calls
		// sendBlockUpdated.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
