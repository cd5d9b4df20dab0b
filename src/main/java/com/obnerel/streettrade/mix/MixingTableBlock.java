package com.obnerel.streettrade.mix;

import com.mojang.serialization.MapCodec;
import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.dispatch.Shipping;
import com.obnerel.streettrade.machine.MachineHost;
import com.obnerel.streettrade.machine.MachineMenu;
import com.obnerel.streettrade.machine.MachineView;
import com.obnerel.streettrade.registry.ModComponents;
import com.obnerel.streettrade.trade.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The mixing table block. The work is {@link #mix}; this class holds the handlers. */
public class MixingTableBlock extends HorizontalDirectionalBlock implements EntityBlock, MachineHost {

    public static final MapCodec<MixingTableBlock> CODEC = simpleCodec(MixingTableBlock::new);

    public MixingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MixingTableBlockEntity(pos, state);
    }

    @Override
    public @Nullable MachineView machineView(ServerLevel level, BlockPos pos) {
        // No view is offered when the block entity at the position is not a mixing table.
        return level.getBlockEntity(pos) instanceof MixingTableBlockEntity be ? new MixingTableView(be, level) : null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents spill only when the block actually becomes another block, not when only its
        // state changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MixingTableBlockEntity be) {
            // Spill whatever is on it.
            for (ItemStack held : be.contents()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, held);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand and empty-hand uses fall through, so shift-use to take the ware back reaches
        // useWithoutItem.
        if (stack.isEmpty() || hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; all changes happen on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof MixingTableBlockEntity table)) {
            return ItemInteractionResult.CONSUME;
        }
        int took = insert(server, table, stack, player);
        if (took > 0) {
            // The held stack shrinks by exactly what insert reports taken, so insert must not
            // change the stack's count itself.
            stack.shrink(took);
            level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.7F, 1.1F);
        }
        return ItemInteractionResult.CONSUME;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(level.getBlockEntity(pos) instanceof MixingTableBlockEntity table)) {
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown()) {
            // Take the ware back.
            ItemStack back = table.takeWare();
            if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
            return InteractionResult.CONSUME;
        }
        // A player opens the screen, whose first button mixes.
        if (player instanceof ServerPlayer serverPlayer && MachineMenu.open(serverPlayer, pos)) return InteractionResult.CONSUME;
        mix(server, table, player);
        return InteractionResult.CONSUME;
    }

    // ---- The work ----

    /**
     * Load things onto the table: a name tag, a ware, or an ingredient. Returns how many were taken.
     */
    public static int insert(ServerLevel level, MixingTableBlockEntity table, ItemStack stack, Player player) {
        // A named tag on the table names the next kind discovered here.
        if (stack.is(Items.NAME_TAG)) {
            if (!table.nameTag().isEmpty()) {
                say(player, "message.streettrade.mix.name_tag_there");
                return 0;
            }
            // Only one tag is taken from the stack; the table holds at most one.
            table.setNameTag(stack.copyWithCount(1));
            say(player, "message.streettrade.mix.name_tag");
            return 1;
        }

        if (Mixing.isWare(stack)) {
            if (table.ware().isEmpty()) {
                // A mixed ware starts with the chain this player's book has for its kind.
                List<ResourceLocation> known = List.of();
                MixData mix = Mixing.of(stack);
                Product product = Shipping.productOf(stack);
                if (mix != null && product != null) {
                    known = MixBook.get(level).chainOf(player.getUUID(), Mixing.key(product, mix.effects()));
                }
                // An unmixed ware starts with an empty, known chain; a mixed ware gets whatever
                // chain this player's book records for its kind.
                table.setWare(stack.copy(), known);
                return stack.getCount();
            }
            if (ItemStack.isSameItemSameComponents(table.ware(), stack)) {
                // Adding to the ware is capped by the stack's own max size, and a full table takes
                // nothing.
                int room = table.ware().getMaxStackSize() - table.ware().getCount();
                int took = Math.min(stack.getCount(), room);
                if (took > 0) {
                    // Same kind, same progress, so the chain already seen still holds.
                    ItemStack grown = table.ware().copyWithCount(table.ware().getCount() + took);
                    // If the chain was unknown before, it stays unknown after adding more of the
                    // same ware.
                    table.setWare(grown, table.chainKnown() ? List.copyOf(table.chain()) : null);
                }
                return took;
            }
        }

        // A ware that neither fits the empty slot nor matches the held ware falls through to here
        // and is checked as an ingredient.
        if (MixIngredient.of(level, stack).isEmpty()) {
            say(player, "message.streettrade.mix.not_ingredient");
            return 0;
        }
        int took = table.addIngredient(stack, stack.getCount());
        if (took <= 0) say(player, "message.streettrade.mix.full");
        return took;
    }

    /** How many ingredients one pass through a ware costs: the ware's grams divided by the configured
     *  grams per ingredient, rounded up, at least 1. */
    public static int cost(ItemStack ware) {
        // The sum is taken as a long so that grams times count cannot overflow an int.
        long grams = (long) Product.gramsPerItem(ware) * ware.getCount();
        int per = Math.max(1, Config.MIX_GRAMS_PER_INGREDIENT.get());
        // Rounded up: with 250 grams and 100 per ingredient the cost is 3; a ware weighing 0 still
        // costs 1.
        return (int) Math.max(1L, (grams + per - 1L) / per);
    }

    /** The ingredient the table will take next, or {@code null} if it will take nothing.
     *
     *  <p>A table under a book recipe takes the recipe's next ingredient; otherwise the active
     *  ingredient on the table. */
    public static @Nullable Item next(ServerLevel level, MixingTableBlockEntity table) {
        List<ResourceLocation> wanted = recipeChain(level, table);
        if (wanted != null) {
            int at = table.chain().size();
            // Once the chain on the table is as long as the recipe, the recipe is done and nothing
            // more is taken.
            return at < wanted.size() ? BuiltInRegistries.ITEM.get(wanted.get(at)) : null;
        }
        ItemStack active = table.active();
        return active.isEmpty() ? null : active.getItem();
    }

    /** The book's chain for the recipe a chooser is on, if it is still being followed for the ware on
     *  the table. {@code null} means the table walks free. */
    public static @Nullable List<ResourceLocation> recipeChain(ServerLevel level, MixingTableBlockEntity table) {
        if (table.recipe().isEmpty() || table.chooser() == null || table.ware().isEmpty()) return null;
        MixBook.Recipe recipe = MixBook.get(level).recipe(table.chooser(), table.recipe());
        Product product = Shipping.productOf(table.ware());
        // A recipe for a different product than the ware does not apply, and the table walks free.
        if (recipe == null || product == null || Mixing.productOfKey(recipe.key()) != product) return null;
        if (!table.chainKnown()) return null; // the ware's chain is unknown
        List<ResourceLocation> done = table.chain();
        // The recipe is followed only while the steps already done are a prefix of it; any step
        // off the path drops it.
        if (done.size() > recipe.chain().size() || !recipe.chain().subList(0, done.size()).equals(done)) return null;
        return recipe.chain();
    }

    /** What the next pass will make, without spending anything. */
    public static ItemStack preview(ServerLevel level, MixingTableBlockEntity table) {
        Item item = next(level, table);
        if (item == null || table.ware().isEmpty()) return ItemStack.EMPTY;
        Optional<MixIngredient> ingredient = MixIngredient.of(level, item);
        Product product = Shipping.productOf(table.ware());
        if (ingredient.isEmpty() || product == null) return ItemStack.EMPTY;
        List<ResourceLocation> after = Mixing.step(Mixing.effects(table.ware()), ingredient.get());
        ItemStack made = table.ware().copy();
        made.set(ModComponents.MIX.get(), new MixData(after, MixBook.get(level).name(Mixing.key(product, after))));
        return made;
    }

    /** Follows the book's recipe when there is one and mixes exactly one ingredient when not.
     *  Returns how many passes were made. */
    public static int mix(ServerLevel level, MixingTableBlockEntity table, Player player) {
        if (table.ware().isEmpty()) {
            say(player, "message.streettrade.mix.no_ware");
            return 0;
        }
        boolean followingRecipe = recipeChain(level, table) != null;
        // A chosen recipe that no longer fits blocks mixing instead of silently switching to loose
        // mixing.
        if (!table.recipe().isEmpty() && !followingRecipe) {
            // A recipe is chosen but no longer fits the ware on the table.
            say(player, "message.streettrade.mix.recipe_off");
            return 0;
        }

        int spent = 0;
        // Cap on passes in one action.
        while (spent < 32) {
            Item item = next(level, table);
            if (item == null) {
                if (spent == 0) {
                    say(player, followingRecipe ? "message.streettrade.mix.recipe_done" : "message.streettrade.mix.no_ingredient");
                }
                break;
            }
            // Passes that already happened are kept when a later pass fails, for example from
            // running short of an ingredient.
            if (!step(level, table, item, player)) break; // keep what landed, stop the loop
            spent++;
            if (!followingRecipe) break; // loose mixing is one pass per action
        }
        if (spent > 0) {
            level.playSound(null, table.getBlockPos(), SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6F, 1.3F);
            // State the result: what is on the table now.
            MixData made = Mixing.of(table.ware());
            if (made != null) {
                player.displayClientMessage(Component.translatable("message.streettrade.mix.made", made.name(),
                        Mixing.strength(level.registryAccess(), table.ware()),
                        Mixing.addiction(level.registryAccess(), table.ware()),
                        Mixing.pricePercent(level.registryAccess(), table.ware())), true);
            }
        }
        return spent;
    }

    /** One pass of one ingredient: spend it, set the ware, and teach the book. Returns {@code false}
     *  (changing nothing) if the table does not carry enough of it or nothing would change. */
    public static boolean step(ServerLevel level, MixingTableBlockEntity table, Item item, Player player) {
        Optional<MixIngredient> found = MixIngredient.of(level, item);
        Product product = Shipping.productOf(table.ware());
        if (found.isEmpty() || product == null) return false;
        MixIngredient ingredient = found.get();

        // Cost is worked out from the ware before mixing; the mixed copy keeps the same count and
        // item.
        int cost = cost(table.ware());
        if (table.count(item) < cost) {
            player.displayClientMessage(Component.translatable("message.streettrade.mix.missing", cost,
                    new ItemStack(item).getHoverName()), false);
            return false;
        }

        List<ResourceLocation> before = Mixing.effects(table.ware());
        List<ResourceLocation> after = Mixing.step(before, ingredient);
        // Comparing works because Mixing.step returns a sorted list, and stored effect lists come
        // from the same step.
        if (after.equals(before)) {
            // Nothing would change; don't spend the ingredient.
            say(player, "message.streettrade.mix.nothing");
            return false;
        }

        // The ingredient is spent only after every check has passed, so a refused pass costs
        // nothing.
        table.use(item, cost);
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        String wareKey = Mixing.key(product, after);

        // Extend the chain only while it is known.
        List<ResourceLocation> chain = null;
        if (table.chainKnown()) {
            chain = new ArrayList<>(table.chain());
            chain.add(itemId);
        }

        MixBook book = MixBook.get(level);
        // A named tag names only a kind not yet in the book.
        String named = null;
        // The name is read before the book records the kind; once the kind is in the book, a tag
        // is no longer consumed by it.
        if (book.variety(wareKey) == null && !table.nameTag().isEmpty()
                && table.nameTag().has(DataComponents.CUSTOM_NAME)) {
            named = table.nameTag().getHoverName().getString();
        }

        boolean firstDiscovery = book.made(player.getUUID(), wareKey, chain, named);
        // The tag is cleared only if this pass really was the first discovery and used its name.
        if (firstDiscovery && named != null) table.setNameTag(ItemStack.EMPTY); // one tag, one name
        if (firstDiscovery) {
            player.displayClientMessage(Component.translatable("message.streettrade.mix.discovered", book.name(wareKey)), false);
        }

        // Replace the ware with the mixed one.
        ItemStack made = table.ware().copy();
        // The book's name is read after recording, so a newly named kind shows the tag's name at
        // once.
        made.set(ModComponents.MIX.get(), new MixData(after, book.name(wareKey)));
        table.mixed(made, itemId);
        return true;
    }

    /** Step to the player's next recipe for the ware on the table, or clear the choice after the last. */
    public static void nextRecipe(ServerLevel level, MixingTableBlockEntity table, Player player) {
        List<MixBook.Recipe> book = MixBook.get(level).book(player.getUUID());
        Product product = Shipping.productOf(table.ware());
        int from = -1;
        // The current position counts only when this player made the choice; otherwise the search
        // starts from the first recipe.
        if (!table.recipe().isEmpty() && player.getUUID().equals(table.chooser())) {
            for (int i = 0; i < book.size(); i++) {
                if (book.get(i).key().equals(table.recipe())) { from = i; break; }
            }
        }
        for (int i = from + 1; i < book.size(); i++) {
            MixBook.Recipe recipe = book.get(i);
            // With no product on the table every recipe qualifies; otherwise only recipes for that
            // product do.
            if (product != null && Mixing.productOfKey(recipe.key()) != product) continue;
            table.choose(recipe.key(), player.getUUID());
            player.displayClientMessage(Component.translatable("message.streettrade.mix.recipe",
                    MixBook.get(level).name(recipe.key()), recipe.chain().size()), true);
            return;
        }
        // After the last fitting recipe, the choice is cleared and the table returns to loose
        // mixing.
        table.choose("", null);
        say(player, book.isEmpty() ? "message.streettrade.mix.book_empty" : "message.streettrade.mix.free");
    }

    static void say(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
