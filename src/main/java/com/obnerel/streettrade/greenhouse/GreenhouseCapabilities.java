/*
 * Exposes a greenhouse's beds, outputs, energy and water to pipes and other automation through
 * NeoForge block capabilities. The controller block builds each handler from its own block entity,
 * while structure part blocks first find their controller through StructurePartBlock.linked and
 * offer a handler only when that controller is a greenhouse. Each handler is a small wrapper
 * holding nothing but the greenhouse, so every face and every part reads and writes the same beds,
 * bud and seed stores, energy and water. Energy and water only flow in, and the item handler
 * splits planting and collecting into separate slots.
 */
package com.obnerel.streettrade.greenhouse;

import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.crop.StrainSeedItem;
import com.obnerel.streettrade.crop.StrainStock;
import com.obnerel.streettrade.multiblock.StructureController;
import com.obnerel.streettrade.multiblock.StructurePartBlock;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/** Item, energy and water capabilities of the greenhouse and its structure parts. */
public final class GreenhouseCapabilities {
    private GreenhouseCapabilities() {
    }

    /**
     * Call this from the RegisterCapabilitiesEvent listener. Every lookup creates a new handler,
     * so nothing is cached between queries. The side argument is ignored, so all faces of a block
     * expose the same handler.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> be instanceof GreenhouseBlockEntity house ? new Items(house) : null,
                ModBlocks.GREENHOUSE.get());
        // Every part type reaches the greenhouse's items. A part that is not linked, or is linked
        // to a controller that is not a greenhouse, returns null and so offers no item capability
        // at all.
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    StructureController controller = StructurePartBlock.linked(level, pos, state);
                    return controller instanceof GreenhouseBlockEntity house ? new Items(house) : null;
                },
                ModBlocks.GREENHOUSE_FRAME.get(),
                ModBlocks.GREENHOUSE_GLASS.get(),
                ModBlocks.GREENHOUSE_IRRIGATION.get(),
                ModBlocks.GREENHOUSE_LAMP_RAIL.get(),
                ModBlocks.GREENHOUSE_FAN.get(),
                ModBlocks.GREENHOUSE_FILTER.get());
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, side) -> be instanceof GreenhouseBlockEntity house ? new Power(house) : null,
                ModBlocks.GREENHOUSE.get());
        // Among the structure parts, only the lamp rail accepts power.
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, side) -> {
                    StructureController controller = StructurePartBlock.linked(level, pos, state);
                    return controller instanceof GreenhouseBlockEntity house ? new Power(house) : null;
                },
                ModBlocks.GREENHOUSE_LAMP_RAIL.get());
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> be instanceof GreenhouseBlockEntity house ? new Tank(house) : null,
                ModBlocks.GREENHOUSE.get());
        // Among the structure parts, only the irrigation block accepts water.
        event.registerBlock(
                Capabilities.FluidHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    StructureController controller = StructurePartBlock.linked(level, pos, state);
                    return controller instanceof GreenhouseBlockEntity house ? new Tank(house) : null;
                },
                ModBlocks.GREENHOUSE_IRRIGATION.get());
    }

    /**
     * A flat water tank of {@link GreenhouseBlockEntity#waterCapacity()}.
     * Water is only ever piped in; automation can put it in the greenhouse
     * but never ask for it back.
     */
    public static final class Tank implements IFluidHandler {
        private final GreenhouseBlockEntity house;

        Tank(GreenhouseBlockEntity house) {
            this.house = house;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack getFluidInTank(int tank) {
            // Each call builds a fresh water stack holding the current amount. When the amount is
            // zero it returns EMPTY instead of a stack with a count of zero.
            return house.water() > 0
                    ? new net.neoforged.neoforge.fluids.FluidStack(net.minecraft.world.level.material.Fluids.WATER, house.water())
                    : net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            // The tank index is ignored, since getTanks reports a single tank.
            return GreenhouseBlockEntity.waterCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, net.neoforged.neoforge.fluids.FluidStack stack) {
            return stack.is(net.minecraft.world.level.material.Fluids.WATER);
        }

        @Override
        public int fill(net.neoforged.neoforge.fluids.FluidStack resource, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
            // Returning 0 here tells the caller that nothing was filled. This happens for a
            // removed greenhouse, an empty stack or any fluid other than water, before the
            // greenhouse is touched.
            if (house.isRemoved() || resource.isEmpty() || !resource.is(net.minecraft.world.level.material.Fluids.WATER)) {
                return 0;
            }
            // The simulate flag from the action is passed through, and the amount the greenhouse
            // reports is returned as the amount filled.
            return house.receiveWater(resource.getAmount(), action.simulate());
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(net.neoforged.neoforge.fluids.FluidStack resource, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
            // Both drain methods always return EMPTY, so no caller can ever take water back out.
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }

        @Override
        public net.neoforged.neoforge.fluids.FluidStack drain(int maxDrain, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
            return net.neoforged.neoforge.fluids.FluidStack.EMPTY;
        }
    }

    /** Power in, never back out. A removed greenhouse accepts nothing. */
    public static final class Power implements IEnergyStorage {
        private final GreenhouseBlockEntity house;

        Power(GreenhouseBlockEntity house) {
            this.house = house;
        }

        @Override
        public int receiveEnergy(int max, boolean simulate) {
            // The removed check keeps energy from reaching a greenhouse block entity that has
            // already left the world.
            return house.isRemoved() ? 0 : house.receiveEnergy(max, simulate);
        }

        @Override
        public int extractEnergy(int max, boolean simulate) {
            // Always 0, which matches canExtract returning false.
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return house.energy();
        }

        @Override
        public int getMaxEnergyStored() {
            return GreenhouseBlockEntity.energyCapacity();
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
     * Slot 0: buds, extract only (the first stored strain). Slot 1: seeds,
     * insert only. Slot 2: grown seeds, extract only.
     */
    public static final class Items implements IItemHandler {
        /**
         * These are fixed slot indices. SEEDS_IN always shows EMPTY in getStackInSlot because
         * seeds put there are planted at once.
         */
        private static final int BUDS = 0, SEEDS_IN = 1, SEEDS_OUT = 2;

        private final GreenhouseBlockEntity house;

        Items(GreenhouseBlockEntity house) {
            this.house = house;
        }

        @Override
        public int getSlots() {
            return 3;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // A removed greenhouse reports every slot as empty.
            if (house.isRemoved()) {
                return ItemStack.EMPTY;
            }
            if (slot == BUDS) {
                return house.budStack();
            }
            if (slot == SEEDS_OUT) {
                return house.seedStack();
            }
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // If any of these checks fails, the whole stack is returned unchanged, which means
            // nothing was accepted. Only weed seeds in slot 1 are taken, and only by a greenhouse
            // that is still in the world and fully formed.
            if (slot != SEEDS_IN || stack.isEmpty() || !stack.is(ModItems.WEED_SEED.get())
                    || house.isRemoved() || !house.formed()) {
                return stack;
            }

            // Free beds cap how many seeds are accepted. For example, 10 seeds with 3 free beds
            // gives 3 accepted, and a stack of 7 comes back.
            int accepted = Math.min(stack.getCount(), house.freeBeds());
            if (accepted <= 0) {
                return stack;
            }

            // Seeds are planted only on a real insert. Strain and genes are read once from the
            // stack, so every seed planted from one stack gets the same strain and genes.
            if (!simulate) {
                int strain = StrainSeedItem.strainOf(stack);
                Genes genes = Genes.of(stack);
                for (int i = 0; i < accepted; i++) {
                    house.plant(strain, genes);
                }
            }

            // The caller's stack is left as it is. The remainder is returned as a copy.
            return stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // A zero or negative amount, or a removed greenhouse, yields nothing.
            if (amount <= 0 || house.isRemoved()) {
                return ItemStack.EMPTY;
            }
            if (slot == BUDS) {
                // Only the first stored bud strain is offered, so one extraction never mixes
                // strains.
                StrainStock.Key key = house.firstBudKey();
                if (key == null) {
                    return ItemStack.EMPTY;
                }
                // A simulated extract reports the smaller of the amount, 64 and the buds in store.
                // For example, asking for 100 with 40 stored gives 40. A real extract uses the
                // count that takeBuds reports as taken.
                int n = simulate
                        ? Math.min(Math.min(amount, 64), house.budCount(key))
                        : house.takeBuds(key, Math.min(amount, 64));
                return n > 0 ? key.stack(ModItems.WEED_BUD.get(), n) : ItemStack.EMPTY;
            }
            if (slot == SEEDS_OUT) {
                StrainStock.Key key = house.firstSeedKey();
                if (key == null) {
                    return ItemStack.EMPTY;
                }
                // The request is capped at 64, the slot limit. A simulated extract is then also
                // capped by the count of the displayed seed stack, while a real one uses the count
                // that takeSeeds returns.
                int n = Math.min(amount, 64);
                n = simulate ? Math.min(n, house.seedStack().getCount()) : house.takeSeeds(key, n);
                return n > 0 ? key.stack(ModItems.WEED_SEED.get(), n) : ItemStack.EMPTY;
            }
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only slot 1 takes seeds here. Whether the greenhouse is formed, and whether beds are
            // free, is checked only in insertItem.
            return slot == SEEDS_IN && stack.is(ModItems.WEED_SEED.get());
        }
    }
}
