package com.obnerel.streettrade.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.streettrade.registry.ModRecipes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * One "put these in, run it, take those out" step for a device, defined as data.
 * A recipe runs as many whole units as every ingredient allows, capped by
 * {@code max_units} when that is set.
 */
public record ProcessingRecipe(ResourceLocation device, List<Part> ingredients, List<Out> results,
		int maxUnits, int time, int priority) implements Recipe<RecipeInput> {

	/** One ingredient: every {@code count} items make {@code per} units. */
	public record Part(Item item, int count, int per, int capacity, boolean graded) {
		public static final Codec<Part> CODEC = RecordCodecBuilder.create(i -> i.group(
				BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Part::item),
				ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(Part::count),
				ExtraCodecs.POSITIVE_INT.optionalFieldOf("per", 1).forGetter(Part::per),
				ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("capacity", 0).forGetter(Part::capacity),
				Codec.BOOL.optionalFieldOf("graded", false).forGetter(Part::graded)
		).apply(i, Part::new));

		/** Whole units that {@code have} items of this part allow. */
		public int unitsFrom(int have) {
			// Widened to long so have times per cannot overflow; negative amounts count as none,
			// and the result is capped at Integer.MAX_VALUE. Example: count 3, per 2, have 7 gives
			// 4 units.
			return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, have) * per / count);
		}

		/** Items the given number of units consumes (rounded up). */
		public int used(int units) {
			// Ceiling division: count 3, per 2, 3 units uses (9 + 1) / 2 = 5 items. Count and per
			// are positive from the codec, so per is never 0.
			return (int) (((long) units * count + per - 1) / per);
		}
	}

	public record Out(Item item, int count) {
		public static final Codec<Out> CODEC = RecordCodecBuilder.create(i -> i.group(
				BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Out::item),
				ExtraCodecs.POSITIVE_INT.optionalFieldOf("count", 1).forGetter(Out::count)
		).apply(i, Out::new));
	}

	/**
	 * Between 1 and 8 ingredients and 1 and 4 results; the list lower bounds let getResultItem
	 * read the first result without checking.
	 */
	public static final MapCodec<ProcessingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			ResourceLocation.CODEC.fieldOf("device").forGetter(ProcessingRecipe::device),
			Part.CODEC.listOf(1, 8).fieldOf("ingredients").forGetter(ProcessingRecipe::ingredients),
			Out.CODEC.listOf(1, 4).fieldOf("results").forGetter(ProcessingRecipe::results),
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("max_units", 0).forGetter(ProcessingRecipe::maxUnits),
			// Ticks one cycle takes; 0 = use the device's config default.
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("time", 0).forGetter(ProcessingRecipe::time),
			// Orders a device's recipes; lower values sort first.
			Codec.INT.optionalFieldOf("priority", 0).forGetter(ProcessingRecipe::priority)
	).apply(i, ProcessingRecipe::new)).validate(ProcessingRecipe::checked);

	/**
	 * The network form reuses the JSON codec, so the same validation and defaults apply on both
	 * sides.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ProcessingRecipe> STREAM_CODEC =
			ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());

	/** One part per item: recipes listing an item twice are rejected. */
	private static DataResult<ProcessingRecipe> checked(ProcessingRecipe recipe) {
		// Items are compared by identity, so one item under two parts is rejected even if the
		// counts differ.
		Set<Item> seen = new HashSet<>();
		for (Part part : recipe.ingredients())
			if (!seen.add(part.item()))
				return DataResult.error(() -> "Ingredient listed twice: "
						+ BuiltInRegistries.ITEM.getKey(part.item()));
		return DataResult.success(recipe);
	}

	/** Whole units the given item amounts allow, capped by {@code max_units} when set. */
	public int units(Map<Item, Integer> have) {
		// Starts unbounded when max_units is 0 and narrows by each ingredient's limit.
		int units = maxUnits > 0 ? maxUnits : Integer.MAX_VALUE;
		for (Part part : ingredients)
			units = Math.min(units, part.unitsFrom(have.getOrDefault(part.item(), 0)));
		// Only a recipe with no ingredients and no cap could stay at Integer.MAX_VALUE; that reads
		// as 0 rather than unlimited.
		return units == Integer.MAX_VALUE ? 0 : Math.max(0, units);
	}

	/** Items the given number of units consumes, merged per item. */
	public Map<Item, Integer> uses(int units) {
		Map<Item, Integer> uses = new LinkedHashMap<>();
		// Merging sums per item; validation already rejects duplicates, so each key normally takes
		// one part.
		for (Part part : ingredients) uses.merge(part.item(), part.used(units), Integer::sum);
		return uses;
	}

	/** What the given number of units produces. */
	public List<ItemStack> gives(int units) {
		List<ItemStack> gives = new ArrayList<>();
		// count times units is plain int arithmetic, with no overflow guard here.
		for (Out out : results) gives.add(new ItemStack(out.item(), out.count() * units));
		return gives;
	}

	/** The part of this recipe for the item, or null if the item isn't an ingredient. */
	public @Nullable Part part(Item item) {
		for (Part part : ingredients)
			if (part.item() == item) return part;
		return null;
	}

	/** The declared count of this result item, or 0. */
	public int result(Item item) {
		for (Out out : results)
			if (out.item() == item) return out.count();
		return 0;
	}

	// --- Recipe body ---------------------------------------------------------

	/** Processing recipes never match a vanilla crafting input. */
	@Override
	public boolean matches(RecipeInput input, Level level) {
		// The device picks recipes through Processing instead of vanilla matching, so this never
		// selects one.
		return false;
	}

	@Override
	public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
		return ItemStack.EMPTY;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		return false;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registries) {
		Out first = results.get(0);
		return new ItemStack(first.item(), first.count());
	}

	@Override
	public boolean isSpecial() {
		// Marked special so the recipe book does not list or unlock these recipes.
		return true;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return ModRecipes.PROCESSING_SERIALIZER.get();
	}

	@Override
	public RecipeType<?> getType() {
		return ModRecipes.PROCESSING.get();
	}

	public static final class Serializer implements RecipeSerializer<ProcessingRecipe> {
		@Override
		public MapCodec<ProcessingRecipe> codec() {
			return CODEC;
		}

		@Override
		public StreamCodec<RegistryFriendlyByteBuf, ProcessingRecipe> streamCodec() {
			return STREAM_CODEC;
		}
	}
}
