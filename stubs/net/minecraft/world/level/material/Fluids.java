// Stand-in for Minecraft's Fluids, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The vanilla fluids, registered under minecraft ids. */
public class Fluids {

    public static final Fluid EMPTY = register("empty", new Empty());
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new Vanilla("water", false));
    public static final FlowingFluid WATER = register("water", new Vanilla("water", true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new Vanilla("lava", false));
    public static final FlowingFluid LAVA = register("lava", new Vanilla("lava", true));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }

    /** The fluid of an empty position. */
    private static final class Empty extends Fluid {
        @Override
        protected boolean isEmpty() {
            return true;
        }

        @Override
        public String toString() {
            return "minecraft:empty";
        }
    }

    /** Water or lava, in source or flowing form. */
    private static final class Vanilla extends FlowingFluid {
        private final String kind;
        private final boolean source;

        Vanilla(String kind, boolean source) {
            this.kind = kind;
            this.source = source;
        }

        @Override
        public Fluid getFlowing() {
            return "water".equals(kind) ? FLOWING_WATER : FLOWING_LAVA;
        }

        @Override
        public Fluid getSource() {
            return "water".equals(kind) ? WATER : LAVA;
        }

        @Override
        public boolean isSource(FluidState state) {
            return source;
        }

        /**
         * Ignores the state's amount and always gives the block's default state, whereas Minecraft
         * sets the liquid block's LEVEL property from the fluid state.
         */
        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return "water".equals(kind) ? Blocks.WATER.defaultBlockState() : Blocks.LAVA.defaultBlockState();
        }

        @Override
        public String toString() {
            return "minecraft:" + (source ? "" : "flowing_") + kind;
        }
    }
}
