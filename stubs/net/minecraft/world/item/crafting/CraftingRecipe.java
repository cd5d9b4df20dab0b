// Stand-in for Minecraft's CraftingRecipe, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.crafting;

/** A recipe of the crafting table. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    CraftingBookCategory category();
}
