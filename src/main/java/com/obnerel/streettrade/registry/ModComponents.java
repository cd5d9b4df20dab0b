/*
 * Declares the mod's item data components and registers them under the streettrade namespace
 * through one deferred register. Each component pairs a codec for saving with a stream codec for
 * syncing to clients. For the integer components, Codec.intRange limits only saved data, while
 * ByteBufCodecs.VAR_INT on the wire carries any int. Nothing here is live until register has been
 * called with the mod event bus.
 */
package com.obnerel.streettrade.registry;

import com.mojang.serialization.Codec;
import com.obnerel.streettrade.brand.BrandMark;
import com.obnerel.streettrade.crop.Genes;
import com.obnerel.streettrade.mix.MixData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Unit;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Data components used by the mod. All of them are persistent and
 * network-synchronized.
 */
public final class ModComponents {

    /**
     * Every holder below attaches itself to this register as the class initialises, but a holder
     * resolves only after the register has fired on the event bus.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "streettrade");

    /** Quality grade, 1 to 3. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GRADE =
            COMPONENTS.registerComponentType("grade",
                    b -> b.persistent(Codec.intRange(1, 3)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Strain id, 1 to 127. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> STRAIN =
            COMPONENTS.registerComponentType("strain",
                    b -> b.persistent(Codec.intRange(1, 127)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Crop genes. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Genes>> GENES =
            COMPONENTS.registerComponentType("genes",
                    b -> b.persistent(Genes.CODEC).networkSynchronized(Genes.STREAM_CODEC));

    /** Solvent rest counter, 1 to 100000. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> SOLVENT_REST =
            COMPONENTS.registerComponentType("solvent_rest",
                    b -> b.persistent(Codec.intRange(1, 100_000)).networkSynchronized(ByteBufCodecs.VAR_INT));

    /** Brand mark stamped onto an item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BrandMark>> BRAND =
            COMPONENTS.registerComponentType("brand",
                    b -> b.persistent(BrandMark.CODEC).networkSynchronized(BrandMark.STREAM_CODEC));

    /** Marker: the item is cut. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Unit>> CUT =
            COMPONENTS.registerComponentType("cut",
                    b -> b.persistent(Unit.CODEC).networkSynchronized(StreamCodec.unit(Unit.INSTANCE)));

    /** Mix data of the item. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<MixData>> MIX =
            COMPONENTS.registerComponentType("mix",
                    b -> b.persistent(MixData.CODEC).networkSynchronized(MixData.STREAM_CODEC));

    /** What the item is filled with, as a string key. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> FILLING =
            COMPONENTS.registerComponentType("filling",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Static registrations only, so the class is never instantiated.
     */
    private ModComponents() {}

    /**
     * Call once during mod construction. All eight component types are added in that one registry
     * event, so items that read GRADE, STRAIN or the others only see them after it.
     */
    public static void register(IEventBus modEventBus) {
        // Hooks the register onto the bus, and the actual registration happens later when the
        // registry event fires.
        COMPONENTS.register(modEventBus);
    }
}
