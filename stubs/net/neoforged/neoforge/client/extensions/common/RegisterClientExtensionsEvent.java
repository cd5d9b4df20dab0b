// Stand-in for NeoForge's RegisterClientExtensionsEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.fluids.FluidType;

/** Mod-bus event for attaching client-side extensions (here: fluid looks) to game objects. */
public class RegisterClientExtensionsEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final Map<FluidType, IClientFluidTypeExtensions> fluidTypes = new HashMap<>();

    public RegisterClientExtensionsEvent() {
    }

    /** Uses {@code extensions} for every listed fluid type; each type may be given only once. */
    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... types) {
        for (FluidType type : types) {
            if (fluidTypes.putIfAbsent(type, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for fluid type " + type);
            }
        }
    }

    public boolean isFluidTypeRegistered(FluidType type) {
        return fluidTypes.containsKey(type);
    }

    /** The extensions of a fluid type, or {@link IClientFluidTypeExtensions#DEFAULT}. */
    public IClientFluidTypeExtensions getFluidTypeExtensions(FluidType type) {
        return fluidTypes.getOrDefault(type, IClientFluidTypeExtensions.DEFAULT);
    }
}
