/*
 * Feeds JEI the mod's recipes and item notes. Two TradeCategory instances are registered, then
 * filled in registerRecipes: processing cards come from Processing.all over the client level, each
 * turned into a TradeCategory.Step by step, and breeding cards come from crosses over the strain
 * registry. Machine items become catalysts, the joint recipe is drawn in the crafting grid by
 * JointExtension, and two dispatch items are removed from the item list once the runtime exists.
 * Recipe and info building reads Minecraft.getInstance().level, so it relies on a client level
 * being loaded when JEI registers recipes.
 */
package com.obnerel.streettrade.jeiintegration;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.automation.SeedBreederBlockEntity;
import com.obnerel.streettrade.consume.JointRecipe;
import com.obnerel.streettrade.crop.BreedingRules;
import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.hash.SieveBlockEntity;
import com.obnerel.streettrade.mix.MixEffect;
import com.obnerel.streettrade.mix.MixIngredient;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.recipe.Processing;
import com.obnerel.streettrade.recipe.ProcessingRecipe;
import com.obnerel.streettrade.registry.ModBlocks;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.station.StationBlock;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/** JEI wiring: processing steps and seed breeding each get a trade category. */
@JeiPlugin
public class StreetTradeJeiPlugin implements IModPlugin {

    /**
     * Fixed id JEI uses to tell this plugin apart; it must stay unique and stable.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("streettrade", "jei");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    /** Hides the dispatch box and dispatch station from JEI's item list. */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                List.of(new ItemStack(ModBlocks.DISPATCH_BOX_ITEM.get()),
                        new ItemStack(ModBlocks.DISPATCH_STATION_ITEM.get())));
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // Recipes added later under TradeCategory.TYPE and TradeCategory.BREEDING need a matching
        // category registered here first.
        registration.addRecipeCategories(new TradeCategory(registration.getJeiHelpers().getGuiHelper(),
                new ItemStack(ModBlocks.SIEVE_ITEM.get())));
        // The breeding category; its steps are built by hand in crosses.
        registration.addRecipeCategories(new TradeCategory(registration.getJeiHelpers().getGuiHelper(),
                new ItemStack(ModBlocks.SEED_BREEDER_ITEM.get()),
                TradeCategory.BREEDING, "streettrade.jei.breeding"));
    }

    @Override
    public void registerVanillaCategoryExtensions(IVanillaCategoryExtensionRegistration registration) {
        // Crafting-table JointRecipe entries are drawn by JointExtension instead of JEI's default
        // grid layout.
        registration.getCraftingCategory().addExtension(JointRecipe.class, new JointExtension());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Only the machines: the hand steps have no machine to catalyse.
        for (var machine : List.of(ModBlocks.DRYING_RACK_ITEM, ModBlocks.DRY_ROOM_ITEM, ModBlocks.SCALE_ITEM,
                ModBlocks.SIEVE_ITEM, ModBlocks.HASH_PRESS_ITEM, ModBlocks.DEHYDRATOR_ITEM,
                ModBlocks.EXTRACTION_BARREL_ITEM, ModBlocks.LAB_BENCH_ITEM, ModBlocks.LAB_OVEN_ITEM,
                ModBlocks.PILL_PRESS_ITEM, ModBlocks.CELLAR_LAB_ITEM)) {
            // Each listed machine item is shown as a catalyst for every card in the processing
            // category; an item left out here still has cards, just no catalyst link.
            registration.addRecipeCatalyst(new ItemStack(machine.get()), TradeCategory.TYPE);
        }
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.SEED_BREEDER_ITEM.get()), TradeCategory.BREEDING);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Steps come straight from the loaded processing recipes.
        var steps = new ArrayList<TradeCategory.Step>();
        // step returns null for recipes that cannot be shown, so those are skipped rather than
        // added as empty cards.
        for (var holder : Processing.all(Minecraft.getInstance().level)) {
            TradeCategory.Step step = step(holder.value());
            if (step != null) {
                steps.add(step);
            }
        }
        registration.addRecipes(TradeCategory.TYPE, steps);
        // Uses the same client level; crosses returns an empty list when there is none.
        registration.addRecipes(TradeCategory.BREEDING, crosses(Minecraft.getInstance().level));

        // Info entries shown next to the items themselves.
        info(registration, new ItemStack(ModBlocks.SEED_BREEDER_ITEM.get()), "streettrade.jei.info.seed_breeder");
        info(registration, new ItemStack(ModItems.WEED_SEED.get()), "streettrade.jei.info.weed");
        // The config value is read once here and baked into the text as an argument, so the info
        // shows the speed as it was when recipes were registered.
        registration.addIngredientInfo(new ItemStack(ModBlocks.GROW_FRAME_ITEM.get()), VanillaTypes.ITEM_STACK,
                Component.translatable("streettrade.jei.info.grow_frame", Config.GROW_FRAME_SPEED.get()));
        info(registration, new ItemStack(ModBlocks.GROW_BOX_ITEM.get()), "streettrade.jei.info.grow_box");
        info(registration, new ItemStack(ModItems.COCA_SEED.get()), "streettrade.jei.info.coca");
        info(registration, new ItemStack(ModBlocks.DRYING_RACK_ITEM.get()), "streettrade.jei.info.rack");
        info(registration, new ItemStack(ModBlocks.DRY_ROOM_ITEM.get()), "streettrade.jei.info.dry_room");
        info(registration, new ItemStack(ModBlocks.GREENHOUSE_ITEM.get()), "streettrade.jei.info.greenhouse");
        info(registration, new ItemStack(ModBlocks.EXTRACTION_PLANT_ITEM.get()), "streettrade.jei.info.extraction_plant");
        info(registration, new ItemStack(ModBlocks.LAB_REACTOR_ITEM.get()), "streettrade.jei.info.lab_reactor");
        info(registration, new ItemStack(ModItems.WEED_BAG.get()), "streettrade.jei.info.grades");
        info(registration, new ItemStack(ModItems.BRAND_STAMP.get()), "streettrade.jei.info.brand_stamp");
        info(registration, new ItemStack(ModItems.CUTTING_AGENT.get()), "streettrade.jei.info.cutting_agent");
        info(registration, new ItemStack(ModBlocks.CELLAR_LAB_ITEM.get()), "streettrade.jei.info.cellar_lab");
        info(registration, new ItemStack(ModBlocks.ORDER_TERMINAL_ITEM.get()), "streettrade.jei.info.order_terminal");
        info(registration, new ItemStack(ModBlocks.SHELL_COMPANY_ITEM.get()), "streettrade.jei.info.shell_company");
        info(registration, new ItemStack(ModBlocks.MIXING_TABLE_ITEM.get()), "streettrade.jei.info.mixing_table");
        info(registration, new ItemStack(ModItems.CRACK_BAG.get()), "streettrade.jei.info.crack");
        info(registration, new ItemStack(ModItems.KEROSENE.get()), "streettrade.jei.info.kerosene");

        // One info entry per mix ingredient in the client's registry.
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level no mix ingredient cards are added.
        if (level != null) {
            // If the client has no MixIngredient registry the Optional is empty and nothing is
            // added.
            level.registryAccess().registry(MixIngredient.KEY).ifPresent(reg ->
                    reg.forEach(ingredient -> ingredientInfo(registration, level.registryAccess(), ingredient)));
        }
    }

    /** One card per ingredient: the effect it adds with that effect's strength, addiction and price,
     *  and what its swaps turn other effects into. */
    private static void ingredientInfo(IRecipeRegistration registration, RegistryAccess access,
                                       MixIngredient ingredient) {
        // own is null when the effect id has no entry in the registry; the line below then shows 0
        // for strength, addiction and price instead of failing.
        MixEffect own = Mixing.effect(access, ingredient.effect());
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable("streettrade.jei.mix.adds", MixEffect.name(ingredient.effect()),
                own == null ? 0 : own.strength(), own == null ? 0 : own.addiction(),
                own == null ? 0 : own.price()));
        // One extra line per swap, in the ingredient's own order; an ingredient with no swaps gets
        // only the adds line.
        for (MixIngredient.Swap swap : ingredient.swaps()) {
            lines.add(Component.translatable("streettrade.jei.mix.swap",
                    MixEffect.name(swap.from()), MixEffect.name(swap.to())));
        }
        registration.addIngredientInfo(new ItemStack(ingredient.item()), VanillaTypes.ITEM_STACK,
                lines.toArray(Component[]::new));
    }

    /**
     * One card per strain with two parents: both parent seeds, plus the bone meal a breeding
     * round costs when that cost is above zero.
     */
    private static List<TradeCategory.Step> crosses(@Nullable ClientLevel level) {
        var out = new ArrayList<TradeCategory.Step>();
        // A null level yields an empty list, so the breeding category simply has no cards.
        if (level == null) {
            return out;
        }
        for (Strain strain : Strain.all(level.registryAccess())) {
            // Strains with no parents, one parent or more than two are skipped; only two-parent
            // crosses get a card.
            if (strain.parents().size() != 2) {
                continue;
            }
            // Read once per strain; a value of zero or below drops the bone meal slot, leaving
            // just the two parent seeds.
            int bone = SeedBreederBlockEntity.boneMealPerRound();
            var inputs = new ArrayList<List<ItemStack>>();
            inputs.add(List.of(seed(strain.parents().get(0))));
            inputs.add(List.of(seed(strain.parents().get(1))));
            if (bone > 0) {
                inputs.add(List.of(new ItemStack(Items.BONE_MEAL, bone)));
            }
            // Chance comes from BreedingRules.crossChance with an argument of 1, then two spaces
            // and the strain's tier on the same line.
            Component line = Component.translatable("streettrade.jei.breeding.chance",
                    BreedingRules.crossChance(strain, 1))
                    .append("  ").append(Component.translatable("streettrade.jei.breeding.tier", strain.tier()));
            // The output is the seed of the strain itself, keyed by strain.index(), while the
            // inputs use the parents' indices.
            out.add(new TradeCategory.Step(new ItemStack(ModBlocks.SEED_BREEDER_ITEM.get()),
                    inputs, List.of(seed(strain.index())), line, "streettrade.jei.breeding.note"));
        }
        return out;
    }

    private static ItemStack seed(int strain) {
        // Builds a weed seed stack and tags it with the given strain index through Strain.with, so
        // parent and child seeds show as distinct stacks.
        return Strain.with(new ItemStack(ModItems.WEED_SEED.get()), strain);
    }

    /** The card for one processing recipe, or null if its device has no item. */
    @Nullable
    private static TradeCategory.Step step(ProcessingRecipe recipe) {
        // An unknown device id comes back as AIR from the item registry, which is how a device
        // without an item is detected.
        Item machine = BuiltInRegistries.ITEM.get(recipe.device());
        if (machine == Items.AIR) {
            return null;
        }

        // JEI shows whole items, so scale up to the smallest whole batch (capped at a stack).
        int units = 1;
        // Takes the least common multiple of all per values. Example: per 3 then 4 gives
        // 1/gcd(1,3)*3 = 3, then 3/gcd(3,4)*4 = 12 units; a per below 1 counts as 1.
        for (ProcessingRecipe.Part part : recipe.ingredients()) {
            int per = Math.max(1, part.per());
            units = units / gcd(units, per) * per;
        }
        // Clamped to 1..64 after the loop, so a large multiple shows as one stack's worth of
        // batches.
        units = Math.max(1, Math.min(64, units));
        // Whether any ingredient carries a grade.
        boolean graded = false;

        var inputs = new ArrayList<List<ItemStack>>();
        // Seed recipes show the sieve's buds per seed as the input cost; with a rate of zero
        // there is no card at all.
        boolean seeds = recipe.result(ModItems.WEED_SEED.get()) > 0;
        if (seeds && SieveBlockEntity.budsPerSeed() <= 0) {
            return null;
        }
        for (ProcessingRecipe.Part part : recipe.ingredients()) {
            // For seed recipes every ingredient shows budsPerSeed, ignoring part.used; otherwise
            // the count is what the scaled batch uses.
            int count = seeds ? SieveBlockEntity.budsPerSeed() : part.used(units);
            // Never below 1, so an ingredient using nothing at this scale still shows as a visible
            // stack.
            inputs.add(List.of(new ItemStack(part.item(), Math.max(1, count))));
            graded |= part.graded();
        }

        var outputs = new ArrayList<ItemStack>();
        for (ProcessingRecipe.Out out : recipe.results()) {
            // Outputs scale by the same units; count 2 with units 12 shows 24, and a count of 0
            // still shows 1.
            outputs.add(new ItemStack(out.item(), Math.max(1, out.count() * units)));
        }

        // Timed steps show minutes; untimed ones say how they are worked.
        long ticks = Processing.ticks(recipe);
        // Positive ticks show minutes from StationBlock.minutes; zero or negative ticks pick a
        // text by device instead.
        Component time = ticks > 0L
                ? Component.translatable("streettrade.jei.time.minutes",
                        StationBlock.minutes(ticks))
                : Component.translatable(switch (recipe.device().getPath()) {
                    case "sieve" -> "streettrade.jei.time.shake";
                    case "pill_press" -> "streettrade.jei.time.lever";
                    default -> "streettrade.jei.time.hand";
                });
        // One translated line per card for what the numbers cannot say.
        String note = switch (recipe.device().getPath()) {
            // The sieve note depends on whether this is its seed recipe; graded only matters for
            // devices that reach default.
            case "sieve" -> seeds ? "streettrade.jei.note.seeds" : "streettrade.jei.note.sieve";
            case "hash_press" -> "streettrade.jei.note.press";
            case "drying_rack", "scale" -> "streettrade.jei.note.keep";
            case "dry_room" -> "streettrade.jei.note.cure";
            // Devices without their own note say whether an ingredient carries a grade through to
            // the result.
            default -> graded ? "streettrade.jei.note.carry" : "streettrade.jei.note.plain";
        };
        return new TradeCategory.Step(new ItemStack(machine), inputs, outputs, time, note);
    }

    private static int gcd(int a, int b) {
        // Euclid's method; gcd(12, 8) becomes gcd(8, 4), then gcd(4, 0) = 4. The first call in
        // step always has a at least 1.
        return b == 0 ? a : gcd(b, a % b);
    }

    private static void info(IRecipeRegistration registration, ItemStack stack, String key) {
        // Adds a single translated line as the item's info page; callers needing arguments call
        // addIngredientInfo directly.
        registration.addIngredientInfo(stack, VanillaTypes.ITEM_STACK, Component.translatable(key));
    }
}
