/*
 * Registers item, energy and fluid capabilities for both plant controllers and every structure
 * part block, so any block of a plant can serve as a connection point. Each capability is a thin
 * adapter around a PlantBlockEntity, made anew on each provider call by a constructor reference.
 * An adapter keeps no state beyond the entity, and every read and write goes straight to it. Parts
 * find their entity through StructurePartBlock.linked, so a part with no linked plant exposes
 * nothing. Writes return nothing once the entity is removed, and fluid fills and item inserts also
 * wait until the plant is formed.
 */
package com.obnerel.streettrade.plant;

import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.quality.Grade;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModFluids;
import com.obnerel.streettrade.registry.ModItems;

import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Item, energy and fluid capabilities of the plants. Controllers expose their own block
 * entity; structure parts expose the plant they are linked to.
 */
public final class PlantCapabilities {

    private PlantCapabilities() {
    }

    /**
     * The block lists are fixed, so a new controller or part block gets no capabilities until it
     * is added here.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        Block[] controllers = {ModBlocks.EXTRACTION_PLANT.get(), ModBlocks.LAB_REACTOR.get()};
        Block[] parts = {
                ModBlocks.EXTRACTION_CASING.get(), ModBlocks.EXTRACTION_BOILER.get(),
                ModBlocks.EXTRACTION_COLUMN.get(), ModBlocks.EXTRACTION_TANK.get(),
                ModBlocks.EXTRACTION_CONDENSER.get(), ModBlocks.REACTOR_CASING.get(),
                ModBlocks.REACTOR_VESSEL.get(), ModBlocks.REACTOR_COOLER.get(),
                ModBlocks.REACTOR_FILTER.get(), ModBlocks.REACTOR_HOOD.get()
        };
        both(event, Capabilities.ItemHandler.BLOCK, Items::new, controllers, parts);
        both(event, Capabilities.EnergyStorage.BLOCK, Power::new, controllers, parts);
        both(event, Capabilities.FluidHandler.BLOCK, Tanks::new, controllers, parts);
    }

    private static <T> void both(RegisterCapabilitiesEvent event, BlockCapability<T, Direction> cap,
                                 Function<PlantBlockEntity, T> make,
                                 Block[] controllers, Block[] parts) {
        // Controllers use the block entity passed to the provider; anything other than a plant
        // entity gives null, which means no capability.
        event.registerBlock(cap,
                (level, pos, state, blockEntity, side) -> blockEntity instanceof PlantBlockEntity plant
                        ? make.apply(plant) : null,
                controllers);
        // Parts use linked() to find their controller's entity. The side argument is ignored, so
        // every face of every part exposes the same handler.
        event.registerBlock(cap,
                (level, pos, state, blockEntity, side) ->
                        StructurePartBlock.linked(level, pos, state) instanceof PlantBlockEntity plant
                                ? make.apply(plant) : null,
                parts);
    }

    /**
     * Accepts energy only; nothing can be extracted.
     */
    public static final class Power implements IEnergyStorage {

        /**
         * Holds only the entity; stored energy and capacity are read live on every call.
         */
        private final PlantBlockEntity plant;

        Power(PlantBlockEntity plant) {
            this.plant = plant;
        }

        @Override
        public int receiveEnergy(int max, boolean simulate) {
            // A removed plant accepts nothing; the amount taken is otherwise whatever the entity's
            // receiveEnergy returns.
            return this.plant.isRemoved() ? 0 : this.plant.receiveEnergy(max, simulate);
        }

        @Override
        public int extractEnergy(int max, boolean simulate) {
            // Always 0, matching canExtract returning false.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return this.plant.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return this.plant.energyCapacity();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * Tank 0 holds the solvent, tank 1 a reactor's coolant water. Only solvent can be drained.
     */
    public static final class Tanks implements IFluidHandler {

        private final PlantBlockEntity plant;

        Tanks(PlantBlockEntity plant) {
            this.plant = plant;
        }

        private static boolean solvent(FluidStack stack) {
            return !stack.isEmpty() && stack.getFluid().isSame(ModFluids.SOLVENT.get());
        }

        @Override
        public int getTanks() {
            // An extraction plant reports only tank 0; a reactor adds coolant tank 1.
            return this.plant.reactor() ? 2 : 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            if (tank == 0) {
                // Builds a fresh stack from the live amount each call, so changing the returned
                // stack does not change the plant.
                return this.plant.solvent() > 0
                        ? new FluidStack(ModFluids.SOLVENT.get(), this.plant.solvent()) : FluidStack.EMPTY;
            }
            if (tank == 1 && this.plant.coolant() > 0) {
                return new FluidStack(Fluids.WATER, this.plant.coolant());
            }
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            // Any index other than 0 or 1 reports a capacity of 0.
            return tank == 0 ? this.plant.solventCapacity()
                    : tank == 1 ? this.plant.coolantCapacity() : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Tank 1 accepts water only on a reactor; every other index rejects all fluids.
            return tank == 0 ? solvent(stack)
                    : tank == 1 && this.plant.reactor() && stack.is(Fluids.WATER);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (this.plant.isRemoved() || resource.isEmpty() || !this.plant.formed()) {
                return 0;
            }
            // Fills are routed by fluid type, not by tank, and the return value is what the entity
            // accepts: offering 1000 with 250 room reports 250.
            if (solvent(resource)) {
                return this.plant.receiveSolvent(resource.getAmount(), action.simulate());
            }
            if (resource.is(Fluids.WATER)) {
                return this.plant.receiveCoolant(resource.getAmount(), action.simulate());
            }
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Only solvent can be drained by type; any other fluid, water included, gives EMPTY.
            return this.plant.isRemoved() || !solvent(resource)
                    ? FluidStack.EMPTY : drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (this.plant.isRemoved() || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            // The amount drained, or that would be drained when simulating, comes from
            // drainSolvent; zero becomes EMPTY rather than an empty-amount solvent stack.
            int n = this.plant.drainSolvent(maxDrain, action.simulate());
            return n > 0 ? new FluidStack(ModFluids.SOLVENT.get(), n) : FluidStack.EMPTY;
        }
    }

    /**
     * Slots 0-2 take the input goods, slot 3 takes solvent canisters, and slots 4-5 hand
     * out the output goods.
     */
    public static final class Items implements IItemHandler {

        /** The solvent canister slot. */
        private static final int CANISTER = 3;

        private final PlantBlockEntity plant;

        Items(PlantBlockEntity plant) {
            this.plant = plant;
        }

        /** Maps a handler slot to its goods index, or -1 for the canister slot. */
        private static int goods(int slot) {
            // Slots 0, 1 and 2 map to goods 0, 1 and 2, slot 3 to -1, and slots 4 and 5 to goods 3
            // and 4.
            return slot == CANISTER ? -1 : slot < CANISTER ? slot : slot - 1;
        }

        @Override
        public int getSlots() {
            return 6;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (this.plant.isRemoved() || slot < 0 || slot >= getSlots()) {
                return ItemStack.EMPTY;
            }
            if (slot == CANISTER) {
                // Solvent shows as whole canisters of 1000, capped at 16: 3500 shows 3 and 20000
                // shows 16. The slot is for display only, since extractItem refuses it.
                int cans = this.plant.solvent() / PlantBlockEntity.CAN;
                return cans > 0 ? new ItemStack(ModItems.SOLVENT.get(), Math.min(16, cans)) : ItemStack.EMPTY;
            }
            int goods = goods(slot);
            // Each goods slot shows only its highest stored grade; a negative grade means none of
            // that goods is stored.
            int grade = this.plant.topGrade(goods);
            if (grade < 0) {
                return ItemStack.EMPTY;
            }
            // The count is capped at 64 to match getSlotLimit, even when more of that grade is
            // stored.
            ItemStack stack = new ItemStack(this.plant.kind().item(goods),
                    Math.min(64, this.plant.count(goods, grade)));
            return this.plant.kind().graded(goods) ? Grade.with(stack, grade) : stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty() || this.plant.isRemoved() || !this.plant.formed()
                    || slot < 0 || slot >= getSlots()) {
                return stack;
            }
            if (slot == CANISTER) {
                if (!stack.is(ModItems.SOLVENT.get())) {
                    return stack;
                }
                // Room is counted in whole canisters, rounding down: capacity 8000 with 7500
                // stored gives 0, so the canister is refused rather than overfilling.
                int room = (this.plant.solventCapacity() - this.plant.solvent()) / PlantBlockEntity.CAN;
                int accepted = Math.min(stack.getCount(), room);
                if (accepted > 0 && !simulate) {
                    this.plant.receiveSolvent(accepted * PlantBlockEntity.CAN, false);
                }
                // Returns the remainder as a new stack; the offered stack itself is never shrunk
                // here.
                return accepted <= 0 ? stack : stack.copyWithCount(stack.getCount() - accepted);
            }
            int goods = goods(slot);
            // Goods 3 and 4 belong to output slots 4 and 5, so inserting there is refused, and
            // inputs must match the kind's item for that goods index.
            if (goods >= PlantKind.INPUTS || !stack.is(this.plant.kind().item(goods))) {
                return stack;
            }
            // Room is counted against inputCapacity for that goods index: capacity 64 with 60
            // stored takes 4 of a stack of 10 and returns 6.
            int room = Math.max(0, this.plant.inputCapacity() - this.plant.count(goods));
            int accepted = Math.min(stack.getCount(), room);
            if (accepted <= 0) {
                return stack;
            }
            if (!simulate) {
                // Ungraded goods are stored under grade 0.
                this.plant.add(goods, this.plant.kind().graded(goods) ? Grade.of(stack) : 0, accepted);
            }
            return stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // slot <= CANISTER rejects slots 0 to 3, so only output slots 4 and 5 can be
            // extracted.
            if (amount <= 0 || this.plant.isRemoved() || slot <= CANISTER || slot >= getSlots()) {
                return ItemStack.EMPTY;
            }
            int goods = goods(slot);
            int grade = this.plant.topGrade(goods);
            if (grade < 0) {
                return ItemStack.EMPTY;
            }
            // A simulation only reads the top grade's count. A real extract calls take and reads
            // the amount for that grade from the returned array.
            int n = simulate ? Math.min(amount, this.plant.count(goods, grade))
                    : this.plant.take(goods, amount, grade)[grade];
            if (n <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = new ItemStack(this.plant.kind().item(goods), n);
            return this.plant.kind().graded(goods) ? Grade.with(stack, grade) : stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Every slot reports 64, including the canister slot, which never shows more than 16.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == CANISTER) {
                return stack.is(ModItems.SOLVENT.get());
            }
            int goods = goods(slot);
            // Output slots map to goods 3 and 4 and fail the goods < PlantKind.INPUTS test, so only
            // slots 0 to 3 ever accept an item.
            return goods >= 0 && goods < PlantKind.INPUTS && stack.is(this.plant.kind().item(goods));
        }
    }
}
