// Stand-in for Minecraft's ShapedRecipe, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe with a pattern ({@code minecraft:crafting_shaped}): rows of key characters, a
 * space for an empty cell. It matches the pattern (or its mirror) anywhere in the grid, every other
 * cell empty.
 */
public class ShapedRecipe implements CraftingRecipe {
    /** A crafting result as the data pack writes it: {@code {"id": item, "count": n}}. */
    static final Codec<ItemStack> RESULT_CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(i, ItemStack::new));

    private final String group;
    private final CraftingBookCategory category;
    private final List<String> pattern;
    private final Map<Character, Ingredient> key;
    private final ItemStack result;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;

    public ShapedRecipe(String group, CraftingBookCategory category, List<String> pattern,
                        Map<Character, Ingredient> key, ItemStack result) {
        this.group = group;
        this.category = category;
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
        // Minecraft trims blank outer rows and columns from a pattern, but this stub keeps them:
        // "A ", "  " stays 2 by 2, so canCraftInDimensions wants a 2 by 2 grid, and an A in the
        // bottom row of a 3 by 3 grid does not match.
        this.height = pattern.size();
        this.width = pattern.isEmpty() ? 0 : pattern.get(0).length();
        this.ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < Math.min(width, pattern.get(y).length()); x++) {
                char c = pattern.get(y).charAt(x);
                if (c != ' ') ingredients.set(x + y * width, key.getOrDefault(c, Ingredient.EMPTY));
            }
        }
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        for (int dy = 0; dy + height <= input.height(); dy++) {
            for (int dx = 0; dx + width <= input.width(); dx++) {
                if (matchesAt(input, dx, dy, false) || matchesAt(input, dx, dy, true)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient want = Ingredient.EMPTY;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    want = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                }
                if (!want.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    /** Checks a pattern: 1..3 rows of equal length 1..3, every character a key or a space, every key used. */
    private static DataResult<ShapedRecipe> check(ShapedRecipe r) {
        if (r.height == 0 || r.height > 3 || r.width == 0 || r.width > 3) {
            return DataResult.error(() -> "Pattern must be 1 to 3 rows of 1 to 3 characters: " + r.pattern);
        }
        List<Character> unused = new ArrayList<>(r.key.keySet());
        for (String row : r.pattern) {
            if (row.length() != r.width) return DataResult.error(() -> "Pattern rows must be the same width: " + r.pattern);
            for (char c : row.toCharArray()) {
                if (c == ' ') continue;
                if (!r.key.containsKey(c)) return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                unused.remove((Character) c);
            }
        }
        if (!unused.isEmpty()) return DataResult.error(() -> "Key defines symbols that aren't used in pattern: " + unused);
        return DataResult.success(r);
    }

    /** Reads the key object: one-character names to ingredients. */
    private static final Codec<Map<Character, Ingredient>> KEY_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Map<Character, Ingredient> input, DynamicOps<T> ops, T prefix) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<Character, Ingredient> e : input.entrySet()) {
                DataResult<T> value = Ingredient.CODEC_NONEMPTY.encodeStart(ops, e.getValue());
                if (value.isError()) return value;
                out.put(String.valueOf(e.getKey()), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(out));
        }

        @Override
        public <T> DataResult<com.mojang.datafixers.util.Pair<Map<Character, Ingredient>, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.isError()) return DataResult.error(() -> map.error().get().message());
            Map<Character, Ingredient> out = new LinkedHashMap<>();
            for (Map.Entry<String, T> e : map.getOrThrow().entrySet()) {
                if (e.getKey().length() != 1 || e.getKey().equals(" ")) {
                    return DataResult.error(() -> "Invalid key entry: '" + e.getKey() + "' is an invalid symbol (must be 1 character only).");
                }
                DataResult<Ingredient> value = Ingredient.CODEC_NONEMPTY.parse(ops, e.getValue());
                if (value.isError()) return DataResult.error(() -> "Key '" + e.getKey() + "': " + value.error().get().message());
                out.put(e.getKey().charAt(0), value.getOrThrow());
            }
            return DataResult.success(com.mojang.datafixers.util.Pair.of(out, ops.empty()));
        }
    };

    /** Reads and writes shaped recipes (the network form is the JSON text). */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Minecraft's shaped codec also reads show_notification (default true); this stub ignores
         * the field, so showNotification always gives true.
         */
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.<ShapedRecipe>mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::getGroup),
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
                KEY_CODEC.fieldOf("key").forGetter(r -> r.key),
                RESULT_CODEC.fieldOf("result").forGetter(r -> r.result)
        ).apply(i, ShapedRecipe::new)).flatXmap(ShapedRecipe::check, DataResult::success);
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = jsonText(CODEC);

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }

    /** A network codec that sends a recipe as its JSON text. */
    static <R extends Recipe<?>> StreamCodec<RegistryFriendlyByteBuf, R> jsonText(MapCodec<R> codec) {
        // Minecraft sends shaped and shapeless recipes as binary fields, not JSON text, so the two
        // network forms differ.
        return StreamCodec.of(
                (buf, recipe) -> buf.writeUtf(codec.codec().encodeStart(
                        buf.registryAccess().createSerializationContext(JsonOps.INSTANCE), recipe).getOrThrow().toString()),
                buf -> {
                    JsonElement json = JsonParser.parseString(buf.readUtf());
                    return codec.codec().parse(buf.registryAccess().createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
                });
    }
}
