// Stand-in for Minecraft's GameEvent, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A vibration-style game event with the radius it is heard in. Nothing listens here. */
public record GameEvent(int notificationRadius) {

    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent(16));
    public static final Holder<GameEvent> ITEM_INTERACT_FINISH = Holder.direct(new GameEvent(16));
}
