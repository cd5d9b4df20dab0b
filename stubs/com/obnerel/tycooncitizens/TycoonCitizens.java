// Stand-in for the citizens mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens;

import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * The entry class of the citizens mod: the citizen entity type, and the game bus that
 * citizen events are posted on.
 */
@Mod(TycoonCitizens.MODID)
public final class TycoonCitizens {

    public static final String MODID = "tycooncitizens";

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    public static final DeferredHolder<EntityType<?>, EntityType<CitizenEntity>> CITIZEN =
            ENTITIES.register("citizen", () -> EntityType.Builder.<CitizenEntity>of(CitizenEntity::new,
                    MobCategory.CREATURE).sized(0.6F, 1.95F).build("citizen"));

    private static volatile @Nullable IEventBus gameBus;

    /** The launcher constructs the entry class with the mod's own bus. */
    public TycoonCitizens(IEventBus modBus) {
        register(modBus, NeoForge.EVENT_BUS);
    }

    /**
     * Hooks the entity register to the mod bus and remembers the game bus for citizen events.
     * The citizen's attributes come from {@link CitizenEntity#createAttributes()}.
     */
    public static void register(IEventBus modBus, IEventBus gameBus) {
        ENTITIES.register(modBus);
        TycoonCitizens.gameBus = gameBus;
    }

    /** Posts an event on the game bus (nothing happens before {@link #register}). */
    public static <E extends Event> E post(E event) {
        IEventBus bus = gameBus;
        return bus == null ? event : bus.post(event);
    }
}
