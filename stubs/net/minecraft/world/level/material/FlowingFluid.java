// Stand-in for Minecraft's FlowingFluid, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.material;

/** A fluid with a source form and a flowing form. Nothing flows here. */
public abstract class FlowingFluid extends Fluid {

    public abstract Fluid getFlowing();

    public abstract Fluid getSource();

    /** The full source state of this fluid. */
    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    /** A flowing state with the given amount (1..8). */
    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), false, amount);
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }
}
