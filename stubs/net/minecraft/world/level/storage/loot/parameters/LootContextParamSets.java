// Stand-in for Minecraft's LootContextParamSets, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameter sets of the loot rolls the game makes. */
public class LootContextParamSets {

    /**
     * Only four of the game's sets appear, none registered by name; the game defines more, such as
     * fishing and gift.
     */
    public static final LootContextParamSet EMPTY = new LootContextParamSet(Set.of(), Set.of());
    public static final LootContextParamSet BLOCK = new LootContextParamSet(
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL),
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL,
                    LootContextParams.THIS_ENTITY, LootContextParams.BLOCK_ENTITY, LootContextParams.EXPLOSION_RADIUS));
    public static final LootContextParamSet ENTITY = new LootContextParamSet(
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE,
                    LootContextParams.LAST_DAMAGE_PLAYER, LootContextParams.ATTACKING_ENTITY,
                    LootContextParams.DIRECT_ATTACKING_ENTITY));
    public static final LootContextParamSet CHEST = new LootContextParamSet(
            Set.of(LootContextParams.ORIGIN), Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));
}
