// Stand-in for NeoForge's IFluidHandler, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Fluid tanks seen through numbered tanks. */
public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from the resource; returns the amount that was (or would be) taken. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains fluid matching the resource, up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to the amount of whatever fluid is held. */
    FluidStack drain(int maxDrain, FluidAction action);

    /** Whether a fill or drain only reports (SIMULATE) or takes effect (EXECUTE). */
    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}
