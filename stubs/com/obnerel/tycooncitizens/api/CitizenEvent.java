// Stand-in for the citizens mod's CitizenEvent, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncitizens.api;

import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about citizens, posted on the game bus. */
public abstract class CitizenEvent extends Event {

    private final CitizenEntity citizen;

    protected CitizenEvent(CitizenEntity citizen) {
        this.citizen = citizen;
    }

    public CitizenEntity citizen() {
        return citizen;
    }

    /** A player right-clicked the citizen; cancelling it skips the citizen's own reaction. */
    public static class Interact extends CitizenEvent implements ICancellableEvent {

        private final Player player;
        private final InteractionHand hand;

        public Interact(CitizenEntity citizen, Player player, InteractionHand hand) {
            super(citizen);
            this.player = player;
            this.hand = hand;
        }

        public Player player() {
            return player;
        }

        public InteractionHand hand() {
            return hand;
        }
    }

    /** Every tick of every citizen, on both sides. */
    public static class Tick extends CitizenEvent {

        public Tick(CitizenEntity citizen) {
            super(citizen);
        }
    }
}
