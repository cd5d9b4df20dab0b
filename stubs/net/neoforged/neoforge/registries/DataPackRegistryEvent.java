// Stand-in for NeoForge's DataPackRegistryEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {

    /**
     * Collects the data-pack registries mods add: key, element codec and network codec (null when
     * the registry is not synced). A launcher reads {@link #getRegistries()} to load them.
     */
    public static class NewRegistry extends DataPackRegistryEvent {
        private final List<DataPackRegistryData<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) {
            dataPackRegistry(key, codec, null);
        }

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
            registries.add(new DataPackRegistryData<>(key, codec, networkCodec));
        }

        public List<DataPackRegistryData<?>> getRegistries() {
            return Collections.unmodifiableList(registries);
        }
    }

    /** One data-pack registry as a mod declared it. */
    public record DataPackRegistryData<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
    }
}
