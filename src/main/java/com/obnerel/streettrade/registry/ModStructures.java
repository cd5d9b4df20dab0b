/*
 * Registers one structure type, backed by SeedFarmStructure.CODEC. register must get the mod event
 * bus so the deferred entry is added when registration runs.
 */
package com.obnerel.streettrade.registry;

import com.obnerel.streettrade.worldgen.SeedFarmStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Structure types. */
public final class ModStructures {

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "streettrade");

    /**
     * StructureType only supplies a codec, so the inner lambda is the type itself. The outer
     * lambda is the supplier the register calls later. The registry id is near_village.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<SeedFarmStructure>> SEED_FARM =
            STRUCTURE_TYPES.register("near_village", () -> () -> SeedFarmStructure.CODEC);

    private ModStructures() {}

    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
    }
}
