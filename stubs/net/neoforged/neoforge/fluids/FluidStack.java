// Stand-in for NeoForge's FluidStack, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An amount (in millibuckets) of one fluid. */
public final class FluidStack {
    /** The empty stack: no fluid, amount 0. */
    public static final FluidStack EMPTY = new FluidStack(null, 0, true);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, true);
        if (fluid == null) throw new IllegalArgumentException("Use FluidStack.EMPTY for no fluid");
    }

    private FluidStack(Fluid fluid, int amount, boolean unused) {
        this.fluid = fluid;
        this.amount = amount;
    }

    /** The fluid; the empty fluid for an empty stack. */
    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Cannot change FluidStack.EMPTY");
        this.amount = amount;
    }

    public void grow(int by) {
        setAmount(amount + by);
    }

    public void shrink(int by) {
        setAmount(amount - by);
    }

    /** True for no fluid, the empty fluid, or an amount of 0 or less. */
    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    /** Whether both stacks hold the same fluid (amounts aside). */
    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    public FluidStack copyWithAmount(int newAmount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, newAmount);
    }

    /** Splits off up to the amount and shrinks this stack by it. */
    public FluidStack split(int take) {
        int n = Math.min(take, getAmount());
        FluidStack part = copyWithAmount(n);
        if (!isEmpty()) shrink(n);
        return part;
    }

    @Override
    public String toString() {
        return getAmount() + " " + getFluid();
    }
}
