// Stand-in for Minecraft's Fluid, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid type (water, lava, a mod fluid, or the empty fluid). */
public abstract class Fluid {

    private FluidState defaultState;

    /** The fluid's default state: a full source for source fluids, else a full flowing state. */
    public final FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isSource(null), isEmpty() ? 0 : 8);
        return defaultState;
    }

    /** Whether states of this fluid are sources; the state may be null when asked for the default. */
    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return state.getAmount();
    }

    /** Whether this fluid counts as the same fluid as another (source and flowing forms do). */
    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return builtInRegistryHolder().is(tag);
    }

    public Holder<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    /** The block that stands for a state of this fluid in the world; air unless overridden. */
    protected BlockState createLegacyBlock(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    protected boolean isEmpty() {
        return false;
    }
}
