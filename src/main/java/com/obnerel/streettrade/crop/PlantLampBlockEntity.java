/*
 * Holds the plant lamp's energy buffer and its server tick logic. Every lamp runs on a one-minute
 * cycle shifted by its packed position. Once a second it decides whether to burn, pays that
 * second's energy, and syncs the block's LIT property. On the first check of each cycle, a burning
 * lamp with weed crops in the box below it adds the configured heat to the nearest meeting point
 * through VillageHeat. Other blocks reach the energy through a receive-only view, while fill,
 * shouldBurn and saving use the inner storage directly.
 */
package com.obnerel.streettrade.crop;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.police.VillageHeat;
import com.obnerel.streettrade.registry.ModBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The plant lamp: burns when not powered by redstone and, if the config asks for
 * it, while it has energy. Once a minute a burning lamp over weed crops adds heat
 * to the nearest village meeting point.
 */
public class PlantLampBlockEntity extends BlockEntity {
    /** Ticks between state checks, on the lamp's own phase. */
    private static final int CHECK_TICKS = 20;

    /** Ticks between heat doses: once a minute. */
    private static final int HEAT_TICKS = 1200;

    /** Search radius for the nearest village meeting point. */
    private static final int VILLAGE_RANGE = 96;

    /** Energy the lamp can hold. */
    private static final int CAPACITY = 4000;

    /** Most energy taken in per call. */
    private static final int MAX_RECEIVE = 400;

    /**
     * Not final because loading replaces it with a new storage holding the saved amount; the view
     * reads this field on every call, so it always follows the current storage.
     */
    private EnergyStorage energy = new EnergyStorage(CAPACITY, MAX_RECEIVE, CAPACITY);

    /** The face exposed to other blocks: fills, never drains. */
    private final IEnergyStorage view = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            return energy.receiveEnergy(amount, simulate);
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            // Drain requests from outside always get nothing; only shouldBurn takes energy out.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return energy.getEnergyStored();
        }

        @Override
        public int getMaxEnergyStored() {
            return energy.getMaxEnergyStored();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public PlantLampBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLANT_LAMP.get(), pos, state);
    }

    public IEnergyStorage energy() {
        // Hands out the receive-only view rather than the inner storage, so holders of this
        // reference can fill the lamp but not drain it.
        return view;
    }

    /** Adds energy directly. Returns how much was taken. */
    public int fill(int amount) {
        // Capped both by MAX_RECEIVE and by free space; for example, 500 offered to a lamp holding
        // 3800 takes min(400, 200) = 200.
        return energy.receiveEnergy(amount, false);
    }

    /**
     * Whether the lamp burns: not powered by redstone and, when energy is required,
     * holding one second's worth, which is used up if {@code consume} is set.
     */
    public boolean shouldBurn(boolean consume) {
        // A null level means the entity is not in a world yet. Any redstone signal at the lamp
        // turns it off, whatever its energy.
        if (level == null || level.hasNeighborSignal(worldPosition)) {
            return false;
        }
        if (!Config.LAMP_REQUIRES_ENERGY.get()) {
            return true;
        }
        int need = Config.LAMP_ENERGY_PER_SECOND.get();
        // A lamp short of one second's need stays dark and keeps what it has; a partial second is
        // never burned.
        if (energy.getEnergyStored() < need) {
            return false;
        }
        if (consume) {
            energy.extractEnergy(need, false);
            // Marks the block entity changed so the reduced amount is saved.
            setChanged();
        }
        return true;
    }

    /**
     * Position in the lamp's one-minute cycle, offset by the block's position so
     * lamps do not all act on the same tick.
     */
    public static long phase(long gameTime, long posLong) {
        // floorMod keeps the result within 0 to 1199 even for negative packed positions; for
        // example, game time 100 and posLong -250 give floorMod(-150, 1200) = 1050.
        return Math.floorMod(gameTime + posLong, HEAT_TICKS);
    }

    public static boolean isCheckTick(long phase) {
        // True on phases 0, 20, 40 and so on, so a lamp checks every 20 ticks of its own phase.
        return phase % CHECK_TICKS == 0L;
    }

    public static boolean isHeatTick(long phase) {
        // Together with isCheckTick, only phase 0 passes, so heat is given once every 1200 ticks.
        return phase < CHECK_TICKS; // the first check of a cycle each minute
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PlantLampBlockEntity lamp) {
        long phase = phase(level.getGameTime(), pos.asLong());
        if (!isCheckTick(phase)) {
            return;
        }
        // Checked once a second; a burning lamp draws that second's energy.
        boolean burn = lamp.shouldBurn(true);
        // The blockstate is written only when LIT actually changes, so a steady lamp causes no
        // block update each second.
        if (burn != state.getValue(PlantLampBlock.LIT)) {
            level.setBlock(pos, state.setValue(PlantLampBlock.LIT, burn), Block.UPDATE_ALL);
        }
        // Heat needs a burning lamp, a server level and the first check of the cycle.
        if (!burn || !(level instanceof ServerLevel server) || !isHeatTick(phase)) {
            return;
        }
        double heat = Config.LAMP_HEAT_PER_MINUTE.get();
        if (heat <= 0 || !plantsUnder(server, pos)) {
            return; // without a plant under it there is nothing to heat up
        }
        // Each lamp warms the nearest meeting point.
        Optional<BlockPos> village = server.getPoiManager().findClosest(
                holder -> holder.is(PoiTypes.MEETING), pos, VILLAGE_RANGE, PoiManager.Occupancy.ANY);
        // With no meeting point within 96 blocks, that minute's heat is not applied anywhere.
        village.ifPresent(home -> VillageHeat.get(server).add(server, home, heat));
    }

    /**
     * Whether any weed crop is in the box below the lamp: {@code reach} blocks out
     * to each side and {@code height} blocks down.
     */
    static boolean plantsUnder(ServerLevel level, BlockPos lamp) {
        int reach = Config.LAMP_REACH.get();
        int height = Config.LAMP_HEIGHT.get();
        // The box spans reach blocks either way in x and z and runs from one block below the lamp
        // down to height blocks below; for example, reach 2 and height 3 give a 5 by 3 by 5 box.
        // The scan stops at the first weed crop.
        for (BlockPos near : BlockPos.betweenClosed(
                lamp.offset(-reach, -height, -reach), lamp.offset(reach, -1, reach))) {
            if (level.getBlockState(near).getBlock() instanceof WeedCropBlock) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the stored amount is saved; capacity and rates are constants and are rebuilt on
        // load.
        tag.putInt("Energy", energy.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The saved amount is clamped to 0 to CAPACITY, so a negative or oversized value still
        // loads; a missing tag reads as 0.
        energy = new EnergyStorage(CAPACITY, MAX_RECEIVE, CAPACITY,
                Math.max(0, Math.min(CAPACITY, tag.getInt("Energy"))));
    }
}
