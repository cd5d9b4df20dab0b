/*
 * JEI: once the client has joined a world, JEI calls the plugin's registerCategories and
 * registerRecipes. The processing and breeding categories are added, the processing category gets
 * a card for every processing recipe of the data pack, and the breeding category one card per
 * two-parent strain. On a client boot (which has joined the server's overworld), the test plays
 * JEI's part: it calls the plugin with registrations that keep what they are given.
 */
package com.obnerel.streettrade.jeiintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obnerel.streettrade.crop.Strain;
import com.obnerel.streettrade.recipe.Processing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class StreetTradeJeiPluginTest {

    /** Both categories are registered and filled from the recipes and strains of the data pack. */
    @Test
    void processingAndBreedingCardsAreRegistered() {
        Launcher.Boot boot = Launcher.start(Dist.CLIENT);
        MinecraftServer server = boot.server();
        List<RecipeType<?>> categories = new ArrayList<>();
        Map<RecipeType<?>, List<?>> recipes = new HashMap<>();
        StreetTradeJeiPlugin plugin = new StreetTradeJeiPlugin();
        plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) categories.add(category.getRecipeType());
            }
            @Override public IJeiHelpers getJeiHelpers() { return () -> GUI; }
        });
        plugin.registerRecipes(new IRecipeRegistration() {
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) { recipes.put(type, added); }
            @Override public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, Component... text) {
            }
        });

        assertEquals(List.of(TradeCategory.TYPE, TradeCategory.BREEDING), categories);
        int processing = Processing.all(boot.overworld()).size();
        assertEquals(processing, recipes.get(TradeCategory.TYPE).size(), "a card per recipe");
        long crosses = Strain.all(server.registryAccess()).stream().filter(s -> s.parents().size() == 2).count();
        assertEquals(crosses, recipes.get(TradeCategory.BREEDING).size(), "a card per cross");
    }

    /** JEI's drawables: nothing is drawn here. */
    private static final IGuiHelper GUI = new IGuiHelper() {
        @Override public IDrawable createDrawableItemStack(ItemStack stack) { return null; }
        @Override public IDrawable getSlotDrawable() { return null; }
    };
}
