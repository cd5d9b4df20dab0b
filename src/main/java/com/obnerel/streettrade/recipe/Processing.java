/*
 * Reads streettrade:processing recipes from a recipe manager, keeps one sorted snapshot per
 * manager, and works out how many ticks a processing cycle takes. sorted() builds the snapshot,
 * and all(), of() and taking() read from it. ticks() uses a recipe's own time, or falls back to
 * defaultTicks(), which reads the config. A snapshot is reused only while the manager still
 * returns the same recipe map object. If no level is given, the running server's manager is used
 * instead.
 */
package com.obnerel.streettrade.recipe;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.compat.CalendarBridge;
import com.obnerel.streettrade.registry.ModRecipes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Typed, cached reads of streettrade:processing recipes. The cache for a recipe manager
 * is rebuilt whenever its recipe map has been replaced.
 */
public final class Processing {

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("streettrade", path);
	}

	// Device ids.
	public static final ResourceLocation DRYING_RACK = id("drying_rack");
	/**
	 * defaultTicks has no case for this path, so it gives 0 for this device, as it does for sieve,
	 * pill_press and cellar_lab.
	 */
	public static final ResourceLocation SCALE = id("scale");
	public static final ResourceLocation SIEVE = id("sieve");
	public static final ResourceLocation HASH_PRESS = id("hash_press");
	public static final ResourceLocation PILL_PRESS = id("pill_press");
	public static final ResourceLocation DEHYDRATOR = id("dehydrator");
	public static final ResourceLocation EXTRACTION_BARREL = id("extraction_barrel");
	public static final ResourceLocation LAB_BENCH = id("lab_bench");
	public static final ResourceLocation LAB_OVEN = id("lab_oven");
	public static final ResourceLocation DRY_ROOM = id("dry_room");
	public static final ResourceLocation CELLAR_LAB = id("cellar_lab");

	private Processing() {
	}

	/**
	 * Returns null when there is neither a level nor a running server; every lookup then gives an
	 * empty list, null, or the config default.
	 */
	private static @Nullable RecipeManager manager(@Nullable Level level) {
		if (level != null) return level.getRecipeManager();
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server == null ? null : server.getRecipeManager();
	}

	/**
	 * source is the recipe map the snapshot was built from; sorted() compares it by identity to
	 * spot a replaced map.
	 */
	private record Sorted(Object source, List<RecipeHolder<ProcessingRecipe>> all,
			Map<ResourceLocation, List<ProcessingRecipe>> byDevice) {
	}

	/**
	 * Weak keys let a discarded manager's snapshot be collected. The synchronized wrapper covers
	 * each get and put, not the rebuild between them, so two threads may both rebuild and the
	 * later put is the one kept.
	 */
	private static final Map<RecipeManager, Sorted> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());

	private static @Nullable Sorted sorted(@Nullable Level level) {
		RecipeManager manager = manager(level);
		if (manager == null) return null;
		Object source = manager.getRecipes();
		Sorted cached = CACHE.get(manager);
		// This is a reference comparison, so any new map object causes a rebuild, even one with
		// equal contents.
		if (cached != null && cached.source() == source) return cached;
		List<RecipeHolder<ProcessingRecipe>> all =
				new ArrayList<>(manager.getAllRecipesFor(ModRecipes.PROCESSING.get()));
		// Sorting by device string first keeps each device's recipes together; within a device,
		// priority -1 sorts before 5, and recipe ids break ties.
		all.sort(Comparator.<RecipeHolder<ProcessingRecipe>, String>comparing(h -> h.value().device().toString())
				.thenComparingInt(h -> h.value().priority())
				.thenComparing(h -> h.id().toString()));
		Map<ResourceLocation, List<ProcessingRecipe>> byDevice = new HashMap<>();
		for (RecipeHolder<ProcessingRecipe> holder : all)
			byDevice.computeIfAbsent(holder.value().device(), d -> new ArrayList<>()).add(holder.value());
		// The lists and the map are copied as unmodifiable because they are shared by every caller
		// through the cache.
		byDevice.replaceAll((device, list) -> List.copyOf(list));
		Sorted fresh = new Sorted(source, List.copyOf(all), Map.copyOf(byDevice));
		CACHE.put(manager, fresh);
		return fresh;
	}

	/** Every processing recipe, in the canonical order (device id, priority, id). */
	public static List<RecipeHolder<ProcessingRecipe>> all(@Nullable Level level) {
		Sorted sorted = sorted(level);
		return sorted == null ? List.of() : sorted.all();
	}

	/** A device's recipes, in ascending priority order, then by id. */
	public static List<ProcessingRecipe> of(@Nullable Level level, ResourceLocation device) {
		Sorted sorted = sorted(level);
		// A device with no recipes gives an empty list, not null.
		return sorted == null ? List.of() : sorted.byDevice().getOrDefault(device, List.of());
	}

	/**
	 * The first of the device's recipes, in priority order, whose ingredient list names
	 * this item, or null if none does.
	 */
	public static @Nullable ProcessingRecipe taking(@Nullable Level level, ResourceLocation device, Item item) {
		// When several recipes list the item, the one with the lowest priority value wins.
		for (ProcessingRecipe recipe : of(level, device))
			if (recipe.part(item) != null) return recipe;
		return null;
	}

	/**
	 * A cycle's length in game ticks: the recipe's own {@code time} when it declares one,
	 * otherwise the device's config default.
	 */
	public static long ticks(ProcessingRecipe recipe) {
		// A time of 0 means none was declared; the codec allows no negative values.
		return recipe.time() > 0 ? recipe.time() : defaultTicks(recipe.device());
	}

	public static long ticks(@Nullable Level level, ResourceLocation device, Item ingredient) {
		ProcessingRecipe recipe = taking(level, device, ingredient);
		// With no matching recipe, the result is the device default, which can be 0.
		return recipe == null ? defaultTicks(device) : ticks(recipe);
	}

	/** Config fallback by device id; 0 for devices without a configured length. */
	public static long defaultTicks(ResourceLocation device) {
		// Ids in any other namespace get 0 without reading the config.
		if (!device.getNamespace().equals("streettrade")) return 0;
		return switch (device.getPath()) {
			// Days are converted to ticks and rounded, with a floor of 1, so a setting of 0 still
			// gives a 1-tick cycle.
			case "drying_rack" -> Math.max(1, Math.round(Config.DRYING_DAYS.get() * CalendarBridge.MC_DAY));
			case "hash_press" -> hours(Config.PRESS_HOURS.get());
			case "dehydrator" -> hours(Config.SHROOM_DRY_HOURS.get());
			case "extraction_barrel" -> hours(Config.COCA_SOAK_HOURS.get());
			case "lab_bench" -> hours(Config.LAB_BENCH_HOURS.get());
			case "lab_oven" -> hours(Config.LAB_OVEN_HOURS.get());
			// This is the drying-rack length scaled by DRY_ROOM_SPEED, so a speed of 0.5 halves
			// it.
			case "dry_room" -> Math.max(1, Math.round(
					Config.DRYING_DAYS.get() * CalendarBridge.MC_DAY * Config.DRY_ROOM_SPEED.get()));
			default -> 0;
		};
	}

	private static long hours(double hours) {
		// Each hour counts as 1000 ticks, so 1.5 hours gives 1500; zero or tiny values clamp to 1.
		return Math.max(1, Math.round(hours * 1000.0));
	}
}
