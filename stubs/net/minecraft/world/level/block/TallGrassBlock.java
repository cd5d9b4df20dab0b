// Stand-in for Minecraft's TallGrassBlock, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/** Short grass and fern: a replaceable plant on dirt that pops when its ground goes. */
public class TallGrassBlock extends BushBlock {

    public static final MapCodec<TallGrassBlock> CODEC = simpleCodec(TallGrassBlock::new);

    public TallGrassBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends TallGrassBlock> codec() {
        return CODEC;
    }
}
