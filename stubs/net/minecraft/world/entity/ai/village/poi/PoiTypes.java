// Stand-in for Minecraft's PoiTypes, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The kinds of points of interest, and the block states that make each: the bell is a village's meeting point. */
public class PoiTypes {
    public static final ResourceKey<PoiType> MEETING = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("meeting"));
    public static final ResourceKey<PoiType> HOME = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("home"));
    private static final Map<BlockState, Holder<PoiType>> BY_STATE = new HashMap<>();

    static {
        register(MEETING, Blocks.BELL, 32, 6);
    }

    /** Registers a kind of point of interest, made by every state of the block. */
    private static void register(ResourceKey<PoiType> key, Block block, int maxTickets, int validRange) {
        Holder<PoiType> type = Registry.registerForHolder(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key.location(),
                new PoiType(maxTickets, validRange));
        for (BlockState state : block.getStateDefinition().getPossibleStates()) BY_STATE.put(state, type);
    }

    /** The point of interest a block state makes, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return Optional.ofNullable(BY_STATE.get(state));
    }
}
