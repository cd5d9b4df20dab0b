// Stand-in for NeoForge's RegisterClientReloadListenersEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Mod-bus event for adding listeners to client resource reloads. (The real parameter type is
 * PreparableReloadListener, which has no stand-in; ResourceManagerReloadListener is its
 * synchronous kind.)
 */
public class RegisterClientReloadListenersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered so far, in order. */
    public List<ResourceManagerReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
