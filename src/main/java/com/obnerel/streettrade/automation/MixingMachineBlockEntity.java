/*
 * Runs one owner-selected mix recipe as an automated machine. Stock wares and chain ingredients
 * arrive through accept(), and ready() and batch() decide how many stock items the stored
 * ingredients can pay for. round() then deducts that cost, stamps the batch with the mix effects
 * and book name, and hands it to the shared AutoCore. Nearly every path starts by resolving the
 * recipe chain from the owner's book, so clearing the recipe, losing the owner or deleting the
 * book entry stops intake and production together. Ingredient order lives in a LinkedHashMap,
 * which both the pipe slot view and saving depend on.
 */
package com.obnerel.streettrade.automation;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.machine.MachineStatus;
import com.obnerel.streettrade.mix.MixBook;
import com.obnerel.streettrade.mix.MixData;
import com.obnerel.streettrade.mix.MixIngredient;
import com.obnerel.streettrade.mix.Mixing;
import com.obnerel.streettrade.mix.MixingTableBlock;
import com.obnerel.streettrade.registry.ModBlockEntities;
import com.obnerel.streettrade.registry.ModComponents;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The in-world mixing machine.
 *
 * The machine runs the recipe selected from its owner's mix book: it walks that
 * recipe's ingredient chain over an unmixed stock ware, consuming the piped-in
 * ingredients, and outputs mixed stacks named from the book.
 *
 * Slot model: 0 = stock (an unmixed ware of the recipe's product); 1..8 =
 * ingredients (only items in the current recipe's chain). Output = mixed stacks.
 */
public class MixingMachineBlockEntity extends BlockEntity implements AutoMachine {
    /**
     * Within this class this only sets how many sugar ghost entries inputGhosts shows; the pipe
     * slot range uses PIPE_INGREDIENT_SLOTS.
     */
    public static final int INGREDIENT_SLOTS = 5;
    public static final int PIPE_INGREDIENT_SLOTS = 8;
    /**
     * Per-item storage cap enforced by accept and re-applied when loading.
     */
    public static final int MAX_INGREDIENT = 64;
    public static final int OUTPUT_SLOTS = 2;

    /**
     * Holds the owner, output buffer and held stack that the cycle pushes into.
     */
    private final AutoCore core = new AutoCore(Config.MIXING_MACHINE, OUTPUT_SLOTS);
    private String recipe = ""; // the selected recipe key
    /** The unmixed ware in slot 0. */
    private ItemStack ware = ItemStack.EMPTY;
    /** Ingredient stock: base item -> count, kept in first-added order. */
    private final java.util.Map<Item, Integer> ingredients = new java.util.LinkedHashMap<>();

    public MixingMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MIXING_MACHINE.get(), pos, state);
    }

    @Override public AutoCore core() { return core; }
    @Override public String machineName() { return "mixing_machine"; }

    public String recipe() { return recipe; }
    public ItemStack ware() { return ware; }
    public int count(Item i) { return ingredients.getOrDefault(i, 0); }

    // ---- the selected recipe (from the owner's book) -------------------------

    @org.jetbrains.annotations.Nullable
    public java.util.List<ResourceLocation> chain(ServerLevel level) {
        // Null means there is nothing to run: no recipe chosen, no owner, the key is missing from
        // the book, or the chain is empty. Callers treat null as refuse everything.
        if (recipe.isEmpty() || core.owner() == null) return null;
        com.obnerel.streettrade.mix.MixBook.Recipe r =
                com.obnerel.streettrade.mix.MixBook.get(level).recipe(core.owner(), recipe);
        return (r == null || r.chain().isEmpty()) ? null : r.chain();
    }

    /** Button: advance to the next recipe in the book (empty -> first -> ... -> empty). */
    public void nextRecipe(ServerLevel level) {
        if (core.owner() == null) { recipe = ""; return; }
        java.util.List<com.obnerel.streettrade.mix.MixBook.Recipe> all =
                com.obnerel.streettrade.mix.MixBook.get(level).book(core.owner());
        // If the current key is not found, i stays -1, so the next pick is the first entry. With a
        // book of [a, b], repeated presses cycle "" -> a -> b -> "". An empty book always leaves
        // the recipe empty.
        int i = -1;
        for (int k = 0; k < all.size(); k++) if (all.get(k).key().equals(recipe)) { i = k; break; }
        recipe = (i + 1 < all.size()) ? all.get(i + 1).key() : "";
        setChanged();
    }

    // ---- feeding ------------------------------------------------------------

    @Override public java.util.List<ItemStack> inputGhosts() {
        java.util.List<ItemStack> g = new java.util.ArrayList<>();
        g.add(new ItemStack(com.obnerel.streettrade.registry.ModItems.WEED_BAG.get()));
        for (int i = 0; i < INGREDIENT_SLOTS; i++) g.add(new ItemStack(Items.SUGAR));
        return g;
    }
    /** Pipe view: 0 = stock; 1..8 = the ingredient types known so far, in
    * first-added order (visible slots just follow discovery). */
    @Override public int inputSlots() { return 1 + PIPE_INGREDIENT_SLOTS; }

    @Override public ItemStack shownInput(int slot) {
        if (slot == 0) return ware;
        // Slot numbers follow map iteration order, so removing one ingredient shifts every later
        // type down one slot.
        int i = 1;
        for (var e : ingredients.entrySet()) {
            if (i == slot) return new ItemStack(e.getKey(), e.getValue());
            i++;
        }
        return ItemStack.EMPTY;
    }

    /** Accept a delivered item: stock (unmixed wares of the recipe's product
    * only) or an item in the current recipe's chain. */
    @Override public int accept(ServerLevel level, int slot, ItemStack stack, boolean sim) {
        java.util.List<ResourceLocation> ch = chain(level);
        // The chain is required even for stock, so nothing is accepted while no recipe is
        // selected.
        if (stack.isEmpty() || ch == null || slot < 0 || slot > PIPE_INGREDIENT_SLOTS) return 0;
        if (slot == 0) {
            // The recipe dictates which stock is acceptable.
            if (!Mixing.isWare(stack) || Mixing.isMixed(stack)) return 0;
            // Stock must be an unmixed ware of the same product that the recipe key encodes.
            if (Shipping.productOf(stack) != Mixing.productOfKey(recipe)) return 0;
            if (!ware.isEmpty() && !ItemStack.isSameItemSameComponents(ware, stack)) return 0;
            // Room is measured against the stack's own maximum size. When sim is true the count is
            // still computed, but the ware is left unchanged.
            int room = stack.getMaxStackSize() - ware.getCount();
            int moved = Math.min(stack.getCount(), room);
            if (moved > 0 && !sim)
                ware = ware.isEmpty() ? stack.copyWithCount(moved)
                        : ware.copyWithCount(ware.getCount() + moved);
            return Math.max(0, moved);
        }
        // Any chain item is accepted in any slot from 1 to 8; the slot index does not select the
        // type.
        if (!ch.contains(BuiltInRegistries.ITEM.getKey(stack.getItem())))
            return 0; // only items in the recipe chain
        // For example, with 60 sugar stored and 10 delivered, room is 4, so 4 are taken and 6
        // remain with the sender.
        int room = MAX_INGREDIENT - count(stack.getItem());
        int moved = Math.min(stack.getCount(), room);
        if (moved > 0 && !sim)
            ingredients.merge(stack.getItem(), moved, Integer::sum);
        return Math.max(0, moved);
    }

    /** Effects of a whole chain — every step must be a known mix ingredient, or null. */
    @org.jetbrains.annotations.Nullable
    private static List<ResourceLocation> effects(ServerLevel level, List<ResourceLocation> chain) {
        // Effects are folded step by step from an empty list, so the order of the chain changes
        // the result.
        List<ResourceLocation> e = List.of();
        for (ResourceLocation base : chain) {
            Optional<MixIngredient> x =
                    MixIngredient.of(level, BuiltInRegistries.ITEM.get(base));
            if (x.isEmpty()) return null;
            e = Mixing.step(e, x.get());
        }
        return e;
    }

    /** Does the stock match the recipe (right product and resulting recipe
    * key)? Mixed wares never go back in. */
    public boolean wareFits(ServerLevel level) {
        java.util.List<ResourceLocation> ch = chain(level);
        if (ch == null || ware.isEmpty() || Mixing.isMixed(ware)) return false;
        var p = Shipping.productOf(ware);
        if (p == null || p != Mixing.productOfKey(recipe)) return false;
        java.util.List<ResourceLocation> e = effects(level, ch);
        // Rebuilding the key from the product and the computed effects guards against a book entry
        // whose chain no longer produces its own key.
        return e != null && Mixing.key(p, e).equals(recipe);
    }

    /** Largest stock count whose ingredient cost the stored ingredients cover. */
    private int batch(ServerLevel level) {
        java.util.List<ResourceLocation> ch = chain(level);
        if (ch == null || !wareFits(level)) return 0;
        java.util.Map<Item, Integer> need = new java.util.LinkedHashMap<>();
        // Repeated chain steps add up. For a chain [sugar, sugar, X], need is sugar=2 and X=1, so
        // a cost of 3 requires 6 sugar and 3 X.
        for (ResourceLocation base : ch) need.merge(BuiltInRegistries.ITEM.get(base), 1, Integer::sum);
        // This counts down from the full stock and returns the first n the stored ingredients can
        // pay for. The result is therefore the largest affordable batch, or 0.
        for (int n = ware.getCount(); n >= 1; n--) {
            int cost = MixingTableBlock.cost(ware.copyWithCount(n));
            boolean ok = true;
            for (var e : need.entrySet())
                if (count(e.getKey()) < e.getValue() * cost) { ok = false; break; }
            if (ok) return n;
        }
        return 0;
    }

    @Override public boolean ready(ServerLevel level) {
        return core.freeStacks() > 0 && batch(level) > 0;
    }

    @Override public MachineStatus idleStatus(ServerLevel level) {
        // Output problems are reported first. A fitting ware that is still not ready can only be
        // short of ingredients, which gives MISSING.
        if (core.freeStacks() <= 0 || !core.held().isEmpty()) return MachineStatus.OUTPUT_FULL;
        if (ware.isEmpty()) return MachineStatus.WAITING;
        return wareFits(level) ? MachineStatus.MISSING : MachineStatus.WRONG_WARE;
    }

    // ---- the cycle: walk the recipe chain -----------------------------------

    @Override public void round(ServerLevel level) {
        // batch() already checks the chain and the fit, but product and effects are needed here
        // anyway, so the checks repeat before anything is consumed.
        java.util.List<ResourceLocation> ch = chain(level);
        int n = batch(level);
        var product = Shipping.productOf(ware);
        if (ch == null || n <= 0 || product == null) return;
        java.util.List<ResourceLocation> fx = effects(level, ch);
        if (fx == null) return;
        if (!Mixing.key(product, fx).equals(recipe)) return; // stock no longer matches the recipe
        ItemStack batch = ware.copyWithCount(n);
        int cost = MixingTableBlock.cost(batch);
        // This walks the chain rather than the need map, so a repeated item is charged cost once
        // per occurrence, matching what batch() required. An entry that reaches zero is removed so
        // it drops out of the slot view.
        for (ResourceLocation base : ch) {
            Item item = BuiltInRegistries.ITEM.get(base);
            int c = count(item) - cost;
            if (c > 0) ingredients.put(item, c); else ingredients.remove(item);
        }
        // Only the n stock items that were paid for are consumed; any surplus stays as stock.
        ware = ware.getCount() > n ? ware.copyWithCount(ware.getCount() - n) : ItemStack.EMPTY;
        // batch is already a separate copy of the ware, so it is reused as the output stack.
        batch.set(ModComponents.MIX.get(), new MixData(fx, MixBook.get(level).name(
                Mixing.key(product, fx))));
        // Whatever push returns is passed to hold. idleStatus reports OUTPUT_FULL while held is
        // non-empty.
        core.hold(core.push(batch));
    }

    // ---- buttons --------------------------------------------------------------

    @Override public int buttons() { return 1; }

    @Override public void press(ServerLevel level, int button, ServerPlayer player) {
        if (button == 0) nextRecipe(level);
    }

    /**
     * Returns the 1-based position of the recipe in the book, or 0 when none is selected. Off the
     * server side it also returns 0, because the book can only be read with a ServerLevel.
     */
    @Override public int mode() {
        if (recipe.isEmpty() || core.owner() == null || !(level instanceof ServerLevel sl))
            return 0;
        java.util.List<com.obnerel.streettrade.mix.MixBook.Recipe> all =
                com.obnerel.streettrade.mix.MixBook.get(sl).book(core.owner());
        for (int i = 0; i < all.size(); i++) if (all.get(i).key().equals(recipe)) return i + 1;
        return 0;
    }

    // ---- pickups ----------------------------------------------------------------

    @Override public java.util.List<ItemStack> takeInput(ServerLevel level, int slot, ServerPlayer player) {
        // The copy is taken before clearing, and the whole slot (the ware or one ingredient type)
        // is handed out at once.
        ItemStack show = shownInput(slot).copy();
        if (show.isEmpty()) return java.util.List.of();
        if (slot == 0) ware = ItemStack.EMPTY;
        else ingredients.remove(show.getItem());
        return java.util.List.of(show);
    }

    @Override public java.util.List<ItemStack> contents() {
        java.util.List<ItemStack> out = new java.util.ArrayList<>();
        if (!ware.isEmpty()) out.add(ware.copy());
        for (var e : ingredients.entrySet()) {
            int left = e.getValue();
            while (left > 0) {
                // Stored counts are split into stacks by the item's maximum stack size. For
                // example, 64 of an item that stacks to 16 becomes four stacks of 16.
                int take = Math.min(left, new ItemStack(e.getKey()).getMaxStackSize());
                out.add(new ItemStack(e.getKey(), take));
                left -= take;
            }
        }
        // The machine's inputs are emptied after the dump; the recipe and the core are left
        // untouched.
        ware = ItemStack.EMPTY; ingredients.clear();
        return out;
    }

    // ---- persistence --------------------------------------------------------

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Auto", core.save(registries));
        tag.putString("Recipe", recipe);
        if (!ware.isEmpty()) tag.put("Ware", ware.save(registries));
        // Saving as a list keeps first-added order, so slot positions survive a reload.
        ListTag ing = new ListTag();
        for (var e : ingredients.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString("Item", BuiltInRegistries.ITEM.getKey(e.getKey()).toString());
            t.putInt("Count", e.getValue());
            ing.add(t);
        }
        tag.put("Ingredients", ing);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        core.load(tag.getCompound("Auto"), registries);
        recipe = tag.getString("Recipe");
        // A ware that fails to parse becomes empty instead of failing the load.
        ware = tag.contains("Ware", Tag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("Ware")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        ingredients.clear();
        for (Tag x : tag.getList("Ingredients", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) x;
            var id = ResourceLocation.tryParse(t.getString("Item"));
            // An unparseable or unknown id resolves to air, and such entries are skipped below.
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
            // Counts are clamped to the 0 to MAX_INGREDIENT range, so stored data can never exceed
            // the cap that accept enforces.
            int count = Math.max(0, Math.min(MAX_INGREDIENT, t.getInt("Count")));
            if (item != Items.AIR && count > 0) ingredients.put(item, count);
        }
    }
}
