// Stand-in for NeoForge's RegisterPayloadHandlersEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Mod-bus event in which mods register their payload types; the registrars stay readable. */
public class RegisterPayloadHandlersEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<PayloadRegistrar> registrars = new ArrayList<>();

    /** A registrar for payloads of the given network version. */
    public PayloadRegistrar registrar(String version) {
        PayloadRegistrar registrar = new PayloadRegistrar(version);
        registrars.add(registrar);
        return registrar;
    }

    public List<PayloadRegistrar> getRegistrars() {
        return Collections.unmodifiableList(registrars);
    }
}
