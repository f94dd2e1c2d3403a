// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientType
package mezz.jei.api.ingredients;

/** A kind of ingredient JEI knows, by its class. */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
