/*
 * Defines a data-driven worldgen structure whose codec reads a start template pool and a distance
 * range, then places a jigsaw structure at a random offset from each candidate chunk.
 * findGenerationPoint draws an angle and distance from the context's random, turns them into an
 * x/z offset from the chunk middle, checks the biome at both points through villageBiomeAt, and
 * only then hands the position to JigsawPlacement. The structure type comes from the mod's
 * registry.
 */
package com.obnerel.streettrade.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.streettrade.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

/**
 * Jigsaw structure that picks its start position itself: a random angle at a random
 * distance between {@code min_distance} and {@code max_distance} blocks from the chunk's
 * center, biome-checked at both the chunk center and the chosen position.
 */
public class SeedFarmStructure extends Structure {

	/**
	 * Both distances must decode within 0..128, or decoding fails; the getters let the same codec
	 * encode an instance back.
	 */
	public static final MapCodec<SeedFarmStructure> CODEC = RecordCodecBuilder.mapCodec(
			instance -> instance.group(
							settingsCodec(instance),
							StructureTemplatePool.CODEC.fieldOf("start_pool").forGetter(s -> s.startPool),
							Codec.intRange(0, 128).fieldOf("min_distance").forGetter(s -> s.minDistance),
							Codec.intRange(0, 128).fieldOf("max_distance").forGetter(s -> s.maxDistance)
					)
					.apply(instance, SeedFarmStructure::new)
	);

	private final Holder<StructureTemplatePool> startPool;
	private final int minDistance;
	private final int maxDistance;

	public SeedFarmStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool,
							 int minDistance, int maxDistance) {
		super(settings);
		this.startPool = startPool;
		this.minDistance = minDistance;
		// Raising max to at least min keeps the nextInt bound at one or more: min 40, max 10
		// stores 40, so the bound is 1 and the distance is always 40.
		this.maxDistance = Math.max(minDistance, maxDistance);
	}

	@Override
	public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
		ChunkPos chunk = context.chunkPos();
		WorldgenRandom random = context.random();
		double angle = random.nextDouble() * Math.PI * 2;
		// nextInt excludes its bound, hence the +1: min 8, max 24 calls nextInt(17), giving 0..16
		// and a distance of 8..24.
		int distance = this.minDistance + random.nextInt(this.maxDistance - this.minDistance + 1);
		// Rounding the polar offset can land the start outside this chunk: angle 0 and distance 10
		// give x = middle + 10, z = middle.
		int x = chunk.getMiddleBlockX() + (int) Math.round(Math.cos(angle) * distance);
		int z = chunk.getMiddleBlockZ() + (int) Math.round(Math.sin(angle) * distance);

		// both the chunk center and the chosen start position must be in a valid biome
		if (villageBiomeAt(context, chunk.getMiddleBlockX(), chunk.getMiddleBlockZ())
				&& villageBiomeAt(context, x, z)) {
			// Because a heightmap is passed below, this y acts as an offset on the surface height,
			// so 0 puts the start at ground level.
			BlockPos pos = new BlockPos(x, 0, z);
			// Depth 1 limits connections to one step from the start piece.
			return JigsawPlacement.addPieces(context, this.startPool, Optional.empty(), 1, pos,
					false, Optional.of(Heightmap.Types.WORLD_SURFACE_WG), 80,
					PoolAliasLookup.EMPTY, DimensionPadding.ZERO, LiquidSettings.APPLY_WATERLOGGING);
		}
		return Optional.empty();
	}

	private static boolean villageBiomeAt(GenerationContext context, int x, int z) {
		// The biome source samples in quarter-block coordinates, so each block coordinate is
		// shifted right by 2, e.g. x 37 becomes 9.
		int y = context.chunkGenerator().getFirstOccupiedHeight(
				x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
		return context.validBiome().test(context.biomeSource()
				.getNoiseBiome(x >> 2, y >> 2, z >> 2, context.randomState().sampler()));
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.SEED_FARM.get();
	}
}
