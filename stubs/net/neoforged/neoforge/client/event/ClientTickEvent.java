// Stand-in for NeoForge's ClientTickEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.client.event;

/** Fired on the client before and after each client tick. */
public abstract class ClientTickEvent extends net.neoforged.bus.api.Event {
    protected ClientTickEvent() {
    }

    /** Before the client tick. */
    public static class Pre extends ClientTickEvent {
        public Pre() {
        }
    }

    /** After the client tick. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
