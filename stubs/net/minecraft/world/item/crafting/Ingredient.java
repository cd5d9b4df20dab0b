// Stand-in for Minecraft's Ingredient, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: listed items, or the items of a tag. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);

    /**
     * The data-pack form: {@code {"item": id}}, {@code {"tag": id}} or a list of item objects (a list
     * holding one tag object is that tag; tags mixed with other values are not supported here).
     */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            if (input.tag != null) return DataResult.success(value(ops, "tag", input.tag.location()));
            List<T> values = new ArrayList<>();
            for (ItemStack s : input.stacks) values.add(value(ops, "item", BuiltInRegistries.ITEM.getKey(s.getItem())));
            return DataResult.success(values.size() == 1 ? values.get(0) : ops.createList(values.stream()));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Stream<T>> list = ops.getStream(input);
            if (list.isError()) return readValue(ops, input).map(i -> Pair.of(i, ops.empty()));
            List<ItemStack> stacks = new ArrayList<>();
            List<T> elements = list.getOrThrow().toList();
            for (T element : elements) {
                DataResult<Ingredient> one = readValue(ops, element);
                if (one.isError()) return DataResult.error(() -> one.error().get().message());
                Ingredient i = one.getOrThrow();
                if (i.tag != null) {
                    if (elements.size() == 1) return DataResult.success(Pair.of(i, ops.empty()));
                    return DataResult.error(() -> "Ingredient lists mixing tags are not supported: " + input);
                }
                stacks.addAll(i.stacks);
            }
            return DataResult.success(Pair.of(stacks.isEmpty() ? EMPTY : new Ingredient(List.copyOf(stacks), null), ops.empty()));
        }
    };

    /** {@link #CODEC}, refusing an ingredient that accepts nothing. */
    public static final Codec<Ingredient> CODEC_NONEMPTY = CODEC.validate(i -> i.isEmpty()
            ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(i));

    private static <T> T value(DynamicOps<T> ops, String field, ResourceLocation id) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put(field, ops.createString(id.toString()));
        return ops.createMap(map);
    }

    private static <T> DataResult<Ingredient> readValue(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            // An object holding both item and tag reads as the item in this stub; Minecraft's
            // codec refuses it as ambiguous.
            if (map.containsKey("item")) {
                return BuiltInRegistries.ITEM.byNameCodec().parse(ops, map.get("item")).flatMap(item -> item == BuiltInRegistries.ITEM.get(
                        ResourceLocation.withDefaultNamespace("air")) ? DataResult.error(() -> "Item must not be minecraft:air")
                        : DataResult.success(new Ingredient(List.of(new ItemStack(item)), null)));
            }
            if (map.containsKey("tag")) {
                return ResourceLocation.CODEC.parse(ops, map.get("tag"))
                        .map(id -> new Ingredient(List.of(), TagKey.create(Registries.ITEM, id)));
            }
            return DataResult.error(() -> "Ingredient needs an item or a tag: " + input);
        });
    }

    private final List<ItemStack> stacks;
    @Nullable
    private final TagKey<Item> tag;

    private Ingredient(List<ItemStack> stacks, @Nullable TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<ItemStack> list = stacks.filter(s -> !s.isEmpty()).toList();
        return list.isEmpty() ? EMPTY : new Ingredient(list, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    /** The stacks this accepts (for a tag: its items now). */
    public ItemStack[] getItems() {
        if (tag == null) return stacks.toArray(new ItemStack[0]);
        List<ItemStack> out = new ArrayList<>();
        for (Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(h.value()));
        return out.toArray(new ItemStack[0]);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (tag != null) return stack.is(tag);
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack s : stacks) if (s.is(stack.getItem())) return true;
        return false;
    }

    public boolean isEmpty() {
        return tag == null && stacks.isEmpty();
    }
}
