/*
 * Applies server packets on the client: supplier and terminal states either refresh the matching
 * open screen or open a fresh one, and look flags are stored in ClientLooks by entity id.
 */
package com.obnerel.streettrade.client;

import com.obnerel.streettrade.client.consume.ClientLooks;
import com.obnerel.streettrade.network.ConsumeLookPayload;
import com.obnerel.streettrade.network.SupplierStatePayload;
import com.obnerel.streettrade.network.TerminalStatePayload;

import net.minecraft.client.Minecraft;

/** Client-side reception for {@link SupplierStatePayload}, {@link TerminalStatePayload} and {@link ConsumeLookPayload}. */
public final class ClientPayloads {

    private ClientPayloads() {}

    public static void supplierState(SupplierStatePayload state) {
        Minecraft mc = Minecraft.getInstance();
        // A supplier screen for the same entity id is updated in place. Any other screen,
        // including one for a different supplier, is replaced by a new screen.
        if (mc.screen instanceof SupplierScreen screen && screen.entityId() == state.entityId()) {
            screen.update(state);
        } else {
            mc.setScreen(new SupplierScreen(state));
        }
    }

    public static void terminalState(TerminalStatePayload state) {
        Minecraft mc = Minecraft.getInstance();
        // Terminal screens are matched by block position rather than entity id.
        if (mc.screen instanceof OrderTerminalScreen screen && screen.pos().equals(state.pos())) {
            screen.update(state);
        } else {
            mc.setScreen(new OrderTerminalScreen(state));
        }
    }

    /** Records the look flags sent for an entity. */
    public static void consumeLook(ConsumeLookPayload p) {
        ClientLooks.put(p.entityId(), p.flags());
    }
}
