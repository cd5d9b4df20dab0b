// Stand-in for Minecraft's BlockState, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One combination of property values of a block; states are shared, so == compares them. */
public class BlockState extends BlockBehaviour.BlockStateBase {

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        super(owner, values, definition);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
