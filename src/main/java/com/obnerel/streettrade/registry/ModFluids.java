/*
 * Registers a solvent fluid type with its source and flowing fluids through two deferred
 * registers, and gives clients its rendering, which reuses the vanilla water textures under a
 * fixed tint. register must be called on the mod event bus, or none of the holders resolve;
 * registerClient serves the client extension event.
 */
package com.obnerel.streettrade.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The fluid registry: the solvent fluid type with its still and flowing fluids.
 */
public final class ModFluids {
    private ModFluids() {}

    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "streettrade");

    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "streettrade");

    /**
     * These flags stop swimming, drowning, entity pushing and boating in the solvent.
     */
    public static final DeferredHolder<FluidType, FluidType> SOLVENT_TYPE = FLUID_TYPES.register("solvent",
            () -> new FluidType(FluidType.Properties.create()
                    .density(850)
                    .viscosity(800)
                    .canSwim(false)
                    .canDrown(false)
                    .canPushEntity(false)
                    .supportsBoating(false)));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> SOLVENT =
            FLUIDS.register("solvent", () -> new BaseFlowingFluid.Source(properties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> SOLVENT_FLOWING =
            FLUIDS.register("flowing_solvent", () -> new BaseFlowingFluid.Flowing(properties()));

    /**
     * This passes the holders, not their values, so the fluid suppliers can call it before SOLVENT
     * and SOLVENT_FLOWING exist; both fluids get the same triple, which links each to the other.
     */
    private static BaseFlowingFluid.Properties properties() {
        return new BaseFlowingFluid.Properties(SOLVENT_TYPE, SOLVENT, SOLVENT_FLOWING);
    }

    /**
     * Call this once during mod construction, before registry events fire; afterwards get() on any
     * holder here works.
     */
    public static void register(IEventBus bus) {
        FLUID_TYPES.register(bus);
        FLUIDS.register(bus);
    }

    /** Still/flowing textures and tint for the solvent. */
    public static void registerClient(RegisterClientExtensionsEvent event) {
        // SOLVENT_TYPE.get() needs the type already registered when this event runs.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override public ResourceLocation getStillTexture() {
                return ResourceLocation.withDefaultNamespace("block/water_still");
            }

            @Override public ResourceLocation getFlowingTexture() {
                return ResourceLocation.withDefaultNamespace("block/water_flow");
            }

            @Override public int getTintColor() {
                // This is ARGB: the FF alpha byte makes it opaque, and the other bytes tint the
                // water textures.
                return 0xFFD9C85A;
            }
        }, SOLVENT_TYPE.get());
    }
}
