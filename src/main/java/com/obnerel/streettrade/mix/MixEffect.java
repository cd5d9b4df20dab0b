package com.obnerel.streettrade.mix;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DataPackRegistryEvent;

/**
 * One effect flavour, loaded from a data pack registry.
 * {@code price} is a percentage (negative for bad effects), {@code addiction}
 * how hard the effect hooks, {@code strength} its contribution to a mixture's
 * strength, and {@code colour} its display colour.
 */
public record MixEffect(int price, int addiction, int strength, int colour) {

    public static final ResourceKey<Registry<MixEffect>> KEY = ResourceKey.createRegistryKey(
        ResourceLocation.fromNamespaceAndPath("streettrade", "mix_effects"));

    public static final Codec<MixEffect> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.intRange(-100, 500).optionalFieldOf("price", 0).forGetter(MixEffect::price),
        Codec.intRange(0, 100).optionalFieldOf("addiction", 0).forGetter(MixEffect::addiction),
        Codec.intRange(-10, 10).optionalFieldOf("strength", 0).forGetter(MixEffect::strength),
        Codec.INT.optionalFieldOf("colour", 0xA0A0A0).forGetter(MixEffect::colour)
    ).apply(i, MixEffect::new));

    public static void registerRegistry(DataPackRegistryEvent.NewRegistry event) {
        // The same codec serves the server data and the client sync.
        event.dataPackRegistry(KEY, CODEC, CODEC);
    }

    /** A negative price marks a bad effect. */
    public boolean bad() {
        return price < 0;
    }

    /**
     * Display name: a translatable keyed by the effect id, falling back to the
     * id's path.
     */
    public static MutableComponent name(ResourceLocation id) {
        // An id such as streettrade:foo looks up mix_effect.streettrade.foo, shown as foo when
        // untranslated.
        return Component.translatableWithFallback(
            "mix_effect." + id.getNamespace() + "." + id.getPath(), id.getPath());
    }
}
