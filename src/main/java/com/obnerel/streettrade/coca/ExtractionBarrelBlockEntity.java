/*
 * Holds the barrel's per-block state and leaves the soak to the shared station entity, which it
 * points at the extraction barrel's processing id.
 */
package com.obnerel.streettrade.coca;

import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The barrel that soaks coca leaf in solvent. The soak itself runs in the shared
 * {@link StationBlockEntity}.
 */
public class ExtractionBarrelBlockEntity extends StationBlockEntity {

    public static final int LEAF_CAPACITY = 64;
    public static final int SOLVENT_CAPACITY = 8;
    /**
     * Taken as ratios, a full 64 leaves makes 64 / 8 = 8 paste, and 8 paste takes 8 / 2 = 4
     * solvent.
     */
    public static final int LEAVES_PER_PASTE = 8;
    public static final int PASTE_PER_SOLVENT = 2;

    public ExtractionBarrelBlockEntity(BlockPos pos, BlockState state) {
        // The type is fetched from the registry at construction, so it must already be registered.
        super(ModBlockEntities.EXTRACTION_BARREL.get(), pos, state);
    }

    @Override
    protected ResourceLocation device() { return Processing.EXTRACTION_BARREL; }
}
