// Stand-in for JEI's IIngredientType, written from the mod's calls; see README.md (stubs/).
package mezz.jei.api.ingredients;

/** A kind of ingredient (item stacks, fluids...), named by its class. */
@FunctionalInterface
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    default String getUid() {
        return getIngredientClass().getName();
    }
}
