// Stand-in for JEI's IModPlugin, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IVanillaCategoryExtensionRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

/** A JEI plugin; found through {@link JeiPlugin}. Every hook but the id is optional. */
public interface IModPlugin {
    /** The plugin's unique id. */
    ResourceLocation getPluginUid();

    default void registerCategories(IRecipeCategoryRegistration registration) {
    }

    default void registerVanillaCategoryExtensions(IVanillaCategoryExtensionRegistration registration) {
    }

    default void registerRecipes(IRecipeRegistration registration) {
    }

    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
    }

    /** Called once JEI's runtime is up. */
    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }
}
