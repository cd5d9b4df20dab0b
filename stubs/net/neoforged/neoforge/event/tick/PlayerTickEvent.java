// Stand-in for NeoForge's PlayerTickEvent, written from the mod's calls; see README.md (stubs/).
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;

/** Posted around each player tick. */
public abstract class PlayerTickEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {

    protected PlayerTickEvent(Player player) {
        super(player);
    }

    public static class Pre extends PlayerTickEvent {
        public Pre(Player player) {
            super(player);
        }
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
