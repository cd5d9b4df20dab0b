/*
 * Rolls a joint in the crafting grid from exactly one rolling paper and one rollable weed or hash
 * ware. matches and assemble both defer to filling, which scans the grid and also rejects any ware
 * whose Doses.rest leftovers exceed two stacks. roll then builds the joint by copying the ware's
 * data components. getRemainingItems hands those leftovers back into the ware's slot and then the
 * paper's, so filling's two-stack limit and those two slots must stay in step.
 */
package com.obnerel.streettrade.consume;

import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.registry.ModItems;
import com.obnerel.streettrade.registry.ModRecipes;
import com.obnerel.streettrade.trade.Product;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Rolling: one paper + one weed or hash ware → 1 joint whose grade, strain, mix and genes carry
 * over from the ware; a hash joint records its filling.
 */
public class JointRecipe extends CustomRecipe {

    public JointRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Any grid that filling rejects yields no match, so the same rules gate both the result
        // preview and the craft.
        return !filling(input).isEmpty();
    }

    /** The ware to roll, or EMPTY: one paper, and a single rollable filling. */
    static ItemStack filling(CraftingInput input) {
        int papers = 0;
        ItemStack filling = ItemStack.EMPTY;
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) continue;
            // A second paper only raises the count and fails at the end, while a second rollable
            // stack or any other item ends the scan with EMPTY at once; for example, two papers
            // and a weed bag leave papers = 2 and give no match.
            if (stack.is(ModItems.ROLLING_PAPERS.get())) {
                papers++;
            } else if (rollable(stack) && filling.isEmpty()) {
                filling = stack;
            } else {
                return ItemStack.EMPTY;
            }
        }
        // The leftovers must fit back into the ware's and the paper's slots.
        return papers == 1 && Doses.rest(filling).size() <= 2 ? filling : ItemStack.EMPTY;
    }

    /**
     * Weed bags and hash count by item alone; any other stack needs Ware.of to map it to WEED or
     * HASH and must also carry a Product pack.
     */
    public static boolean rollable(ItemStack stack) {
        if (stack.is(ModItems.WEED_BAG.get()) || stack.is(ModItems.HASH.get())) return true;
        Ware ware = Ware.of(stack);
        return (ware == Ware.WEED || ware == Ware.HASH) && Product.pack(stack) != null;
    }

    /** The ware's leftovers go back into the ware's slot first, then the paper's. */
    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = super.getRemainingItems(input);
        int ware = -1;
        int paper = -1;
        // The defaults from super stay in place except in two slots: the last paper slot and the
        // last non-empty stack with a Product pack; if no stack has a pack, the defaults are
        // returned unchanged.
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.is(ModItems.ROLLING_PAPERS.get())) {
                paper = slot;
            } else if (!stack.isEmpty() && Product.pack(stack) != null) {
                ware = slot;
            }
        }
        if (ware < 0) return remaining;
        List<ItemStack> rest = Doses.rest(input.getItem(ware));
        int[] slots = {ware, paper};
        // rest[0] replaces the ware slot and rest[1] the paper slot; with a single leftover the
        // paper slot keeps its default, and anything past two is never placed.
        for (int i = 0; i < rest.size() && i < slots.length; i++) {
            if (slots[i] >= 0) remaining.set(slots[i], rest.get(i));
        }
        return remaining;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack filling = filling(input);
        if (filling.isEmpty()) return ItemStack.EMPTY;

        return roll(filling);
    }

    /** A joint carrying the filling's grade, strain, mix and genes. */
    public static ItemStack roll(ItemStack filling) {
        // Always a single joint; components missing from the filling stay unset on it, because
        // copy skips null values.
        ItemStack joint = new ItemStack(ModItems.JOINT.get());
        copy(filling, joint, ModComponents.GRADE.get());
        copy(filling, joint, ModComponents.STRAIN.get());
        copy(filling, joint, ModComponents.MIX.get());
        copy(filling, joint, ModComponents.GENES.get());
        // Only hash is tagged; a weed joint keeps no filling component, which Ware.of reads back
        // as weed.
        if (Ware.of(filling) == Ware.HASH) {
            joint.set(ModComponents.FILLING.get(), "hash");
        }
        return joint;
    }

    private static <T> void copy(ItemStack from, ItemStack to, DataComponentType<T> type) {
        T value = from.get(type);
        if (value != null) to.set(type, value);
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Lists the paper and the two bag items for display; actual matching goes through matches,
        // which also accepts other packed weed or hash stacks.
        return NonNullList.of(Ingredient.EMPTY,
                Ingredient.of(ModItems.ROLLING_PAPERS.get()),
                Ingredient.of(ModItems.WEED_BAG.get(), ModItems.HASH.get()));
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // A bare joint without the copied components; the real output comes from assemble.
        return new ItemStack(ModItems.JOINT.get());
    }

    /** Room for one paper and one ware. */
    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid of two or more slots qualifies, such as 2 by 1 or 1 by 2.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.JOINT.get();
    }
}
