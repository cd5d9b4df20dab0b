// Stand-in for Minecraft's Blocks, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, registered under minecraft ids. */
public class Blocks {

    /**
     * Registers each block in the block registry under its minecraft id as the class loads, each
     * built from fresh default Properties.
     */
    public static final Block AIR = register("air", new Block(props().noCollission().noLootTable().air().replaceable()));
    public static final Block STONE = register("stone", new Block(props().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(1.5f, 6.0f)));
    /**
     * A plain Block here, unlike Minecraft's GrassBlock, which spreads grass and turns to dirt
     * when covered.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props().mapColor(MapColor.GRASS)
            .randomTicks().strength(0.6f).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(props().mapColor(MapColor.DIRT).strength(0.5f)
            .sound(SoundType.GRAVEL)));
    public static final Block FARMLAND = register("farmland", new FarmBlock(props().mapColor(MapColor.DIRT)
            .randomTicks().strength(0.6f).sound(SoundType.GRAVEL)));
    public static final Block SHORT_GRASS = register("short_grass", new TallGrassBlock(props().mapColor(MapColor.PLANT)
            .replaceable().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block GLASS = register("glass", new Block(props().strength(0.3f).sound(SoundType.GLASS)
            .noOcclusion()));
    public static final Block GLOWSTONE = register("glowstone", new Block(props().mapColor(MapColor.SAND)
            .strength(0.3f).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block MELON = register("melon", new Block(props().mapColor(MapColor.COLOR_LIGHT_GREEN)
            .strength(1.0f).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(props().mapColor(MapColor.WOOD)
            .strength(1.5f).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * A plain Block here, with no block entity or inventory, unlike Minecraft's ChestBlock.
     */
    public static final Block CHEST = register("chest", new Block(props().mapColor(MapColor.WOOD)
            .strength(2.5f).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BARRIER = register("barrier", new Block(props().strength(-1.0f, 3600000.8f)
            .noLootTable().noOcclusion().pushReaction(PushReaction.BLOCK)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(props()
            .mapColor(MapColor.FIRE).requiresCorrectToolForDrops().strength(5.0f, 6.0f).sound(SoundType.METAL)
            .isRedstoneConductor((s, l, p) -> false)));
    public static final Block DISPENSER = register("dispenser", new DispenserBlock(props().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block HOPPER = register("hopper", new HopperBlock(props().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3.0f, 4.8f).sound(SoundType.METAL).noOcclusion()));
    public static final Block PISTON = register("piston", new PistonBaseBlock(false, props().mapColor(MapColor.STONE)
            .strength(1.5f).isRedstoneConductor((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));
    public static final Block PISTON_HEAD = register("piston_head", new net.minecraft.world.level.block.piston.PistonHeadBlock(
            props().mapColor(MapColor.STONE).strength(1.5f).noLootTable().pushReaction(PushReaction.BLOCK)));
    /**
     * A plain Block here, unlike Minecraft's BellBlock, which rings when used.
     */
    public static final Block BELL = register("bell", new Block(props().mapColor(MapColor.GOLD)
            .requiresCorrectToolForDrops().strength(5.0f).sound(SoundType.METAL)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, props().mapColor(MapColor.WATER)
            .replaceable().noCollission().strength(100.0f).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, props().mapColor(MapColor.FIRE)
            .replaceable().noCollission().randomTicks().strength(100.0f).lightLevel(s -> 15)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid()));

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of();
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
