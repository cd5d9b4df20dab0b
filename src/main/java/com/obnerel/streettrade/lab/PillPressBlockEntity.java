package com.obnerel.streettrade.lab;

import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The press: powder plus binder in, pills out. */
public class PillPressBlockEntity extends BlockEntity {

    public static final int CAPACITY = 16;
    /** Fallbacks for when the press recipes are missing or give no usable value. */
    public static final int CHARGES_PER_BINDER = 4;
    public static final int PILLS_PER_PRESS = 3;

    private int powder;
    private int charges;

    public PillPressBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PILL_PRESS.get(), pos, state);
    }

    protected PillPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public int powder() {
        return powder;
    }

    public int charges() {
        return charges;
    }

    /** Pills per press run, read from the recipe. */
    public int pillsPerPress() {
        ProcessingRecipe recipe = Processing.taking(level, Processing.PILL_PRESS, ModItems.PILL_POWDER.get());
        int yield = recipe == null ? 0 : recipe.result(ModItems.PILL.get());
        // A missing recipe, or a yield of zero or less, falls back to PILLS_PER_PRESS.
        return yield > 0 ? yield : PILLS_PER_PRESS;
    }

    /** Charges carried by ONE binder tub, read straight from the recipe's binder part. */
    public int chargesPerBinder() {
        ProcessingRecipe recipe = Processing.taking(level, Processing.PILL_PRESS, ModItems.PILL_BINDER.get());
        ProcessingRecipe.Part part = recipe == null ? null : recipe.part(ModItems.PILL_BINDER.get());
        // Clamp to the range the tank can hold.
        return part != null ? Math.max(1, Math.min(CAPACITY, part.per())) : CHARGES_PER_BINDER;
    }

    /** Loads as much as fits; returns accepted */
    public int addPowder(int count) {
        int accepted = Math.max(0, Math.min(count, CAPACITY - powder));
        powder += accepted;
        if (accepted > 0) {
            setChanged();
        }
        return accepted;
    }

    public int addBinder(int tubs) {
        int per = chargesPerBinder();
        // How many whole binders fit - never round a binder into the tank, a partial unit would vanish.
        int accepted = Math.max(0, Math.min(tubs, (CAPACITY - charges) / per));
        charges += accepted * per;
        if (accepted > 0) {
            setChanged();
        }
        return accepted;
    }

    /** Runs up to `times` presses - each needs one powder and one charge. Returns presses actually run. */
    public int press(int times) {
        // Runs are limited by whichever of powder or charges is smaller. A negative request runs
        // nothing.
        int runs = Math.max(0, Math.min(times, Math.min(powder, charges)));
        if (runs > 0) {
            powder -= runs;
            charges -= runs;
            setChanged();
        }
        return runs;
    }

    public List<ItemStack> contents() {
        List<ItemStack> out = new ArrayList<>();
        if (powder > 0) {
            out.add(new ItemStack(ModItems.PILL_POWDER.get(), powder));
        }
        // When charges are turned back into tubs, the same per-tub rate as loading is used.
        // Any charges left over below a whole tub are not listed.
        int per = chargesPerBinder();
        if (charges >= per) {
            out.add(new ItemStack(ModItems.PILL_BINDER.get(), charges / per));
        }
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Powder", powder);
        tag.putInt("Charges", charges);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The stored values are clamped to 0..CAPACITY, so an edited or out-of-range tag cannot
        // overfill the tanks.
        powder = Math.max(0, Math.min(CAPACITY, tag.getInt("Powder")));
        charges = Math.max(0, Math.min(CAPACITY, tag.getInt("Charges")));
    }
}
