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
        /** Every registry declared by any NewRegistry event posted so far, the latest per key. */
        private static final List<DataPackRegistryData<?>> DECLARED = new ArrayList<>();
        private final List<DataPackRegistryData<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) {
            dataPackRegistry(key, codec, null);
        }

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
            DataPackRegistryData<T> data = new DataPackRegistryData<>(key, codec, networkCodec);
            registries.add(data);
            synchronized (DECLARED) {
                DECLARED.removeIf(d -> d.key().equals(key));
                DECLARED.add(data);
            }
        }

        public List<DataPackRegistryData<?>> getRegistries() {
            return Collections.unmodifiableList(registries);
        }

        /** What every posted event declared (the data loader reads this, so the launcher need not pass it on). */
        public static List<DataPackRegistryData<?>> declared() {
            synchronized (DECLARED) {
                return List.copyOf(DECLARED);
            }
        }
    }

    /** One data-pack registry as a mod declared it. */
    public record DataPackRegistryData<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
    }
}
