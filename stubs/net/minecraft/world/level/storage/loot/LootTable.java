// Stand-in for Minecraft's LootTable, written from the mod's calls; see README.md (stubs/).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A loot table: a roll that turns loot parameters into item stacks. EMPTY gives nothing.
 * {@link #fromJson} reads the data-pack format (pools of weighted entries with conditions and
 * functions) for the parts block tables use.
 */
public class LootTable {

    public static final LootTable EMPTY = new LootTable(params -> new ArrayList<>());

    private final Function<LootParams, List<ItemStack>> roll;

    /** @param roll what one roll of the table yields for the given parameters */
    public LootTable(Function<LootParams, List<ItemStack>> roll) {
        this.roll = roll;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        return new ArrayList<>(roll.apply(params));
    }

    /**
     * Stacks go to the consumer unchanged here. Minecraft's consumer form splits any stack larger
     * than its item's maximum stack size into several stacks, so a count of 100 for a 64-item
     * stack arrives as 64 and 36 there but as one stack here.
     */
    public void getRandomItems(LootParams params, Consumer<ItemStack> output) {
        getRandomItems(params).forEach(output);
    }

    // ---- data-pack format ----

    /** A number drawn per roll. */
    private interface Number {
        float get(RandomSource random);

        /** A whole number: rounded, except that a uniform range draws each whole value evenly. */
        default int getInt(RandomSource random) {
            return Math.round(get(random));
        }
    }

    /** What one entry adds when chosen. */
    private interface Entry {
        int weight();

        Predicate<LootParams> when();

        void expand(LootParams params, RandomSource random, List<ItemStack> out);
    }

    /**
     * Reads a loot table in the data-pack JSON format. Understood: pools with rolls and
     * bonus_rolls; entries minecraft:item, minecraft:empty and minecraft:alternatives; conditions
     * survives_explosion, block_state_property, random_chance,
     * inverted, any_of, all_of; functions set_count, explosion_decay and copy_components (from the
     * block entity). Anything else is an error.
     */
    public static LootTable fromJson(JsonElement json) {
        JsonObject root = json.getAsJsonObject();
        List<Function<LootParams, List<ItemStack>>> pools = new ArrayList<>();
        if (root.has("pools")) {
            for (JsonElement p : root.getAsJsonArray("pools")) pools.add(pool(p.getAsJsonObject()));
        }
        List<PostFn> functions = functions(root);
        return new LootTable(params -> {
            List<ItemStack> out = new ArrayList<>();
            for (Function<LootParams, List<ItemStack>> pool : pools) out.addAll(pool.apply(params));
            List<ItemStack> done = new ArrayList<>();
            for (ItemStack stack : out) {
                ItemStack s = stack;
                for (PostFn f : functions) s = f.apply(params, s);
                if (!s.isEmpty()) done.add(s);
            }
            return done;
        });
    }

    private static Function<LootParams, List<ItemStack>> pool(JsonObject json) {
        Number rolls = number(json.has("rolls") ? json.get("rolls") : null, 1);
        Number bonus = number(json.has("bonus_rolls") ? json.get("bonus_rolls") : null, 0);
        Predicate<LootParams> when = conditions(json);
        List<Entry> entries = new ArrayList<>();
        if (json.has("entries")) {
            for (JsonElement e : json.getAsJsonArray("entries")) entries.add(entry(e.getAsJsonObject()));
        }
        List<PostFn> functions = functions(json);
        return params -> {
            List<ItemStack> out = new ArrayList<>();
            if (!when.test(params)) return out;
            RandomSource random = params.getLevel().getRandom();
            // The bonus-times-luck product is rounded here, whereas Minecraft floors it. With
            // bonus_rolls 0.5 and luck 1 this stub adds one extra roll (round 0.5 is 1) and
            // Minecraft adds none.
            int n = rolls.getInt(random) + Math.round(bonus.get(random) * params.getLuck());
            for (int i = 0; i < n; i++) {
                List<Entry> open = new ArrayList<>();
                int total = 0;
                for (Entry e : entries) {
                    if (e.when().test(params)) {
                        open.add(e);
                        // Only the raw weight is used. Minecraft adds quality times luck before
                        // flooring, so an entry with a quality field weighs differently there.
                        total += Math.max(0, e.weight());
                    }
                }
                if (open.isEmpty()) continue;
                Entry chosen = open.get(0);
                // When the open entries' weights sum to zero, this stub still expands the first
                // open entry (chosen above), while Minecraft's pool adds nothing for that roll.
                if (open.size() > 1 && total > 0) {
                    int pick = random.nextInt(total);
                    for (Entry e : open) {
                        pick -= Math.max(0, e.weight());
                        if (pick < 0) {
                            chosen = e;
                            break;
                        }
                    }
                }
                List<ItemStack> got = new ArrayList<>();
                chosen.expand(params, random, got);
                for (ItemStack s : got) {
                    for (PostFn f : functions) s = f.apply(params, s);
                    if (!s.isEmpty()) out.add(s);
                }
            }
            return out;
        };
    }

    private static Entry entry(JsonObject json) {
        String type = id(json, "type");
        int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
        Predicate<LootParams> when = conditions(json);
        List<PostFn> functions = functions(json);
        switch (type) {
            case "minecraft:item": {
                ResourceLocation name = ResourceLocation.parse(json.get("name").getAsString());
                Item item = BuiltInRegistries.ITEM.get(name);
                return simple(weight, when, (params, random, out) -> {
                    ItemStack s = new ItemStack(item);
                    for (PostFn f : functions) s = f.apply(params, s);
                    if (!s.isEmpty()) out.add(s);
                });
            }
            case "minecraft:empty":
                return simple(weight, when, (params, random, out) -> { });
            case "minecraft:alternatives": {
                List<Entry> children = new ArrayList<>();
                for (JsonElement c : json.getAsJsonArray("children")) children.add(entry(c.getAsJsonObject()));
                return simple(weight, when, (params, random, out) -> {
                    for (Entry c : children) {
                        if (c.when().test(params)) {
                            c.expand(params, random, out);
                            return;
                        }
                    }
                });
            }
            default:
                throw new IllegalArgumentException("Unsupported loot entry type " + type);
        }
    }

    private interface Expand {
        void run(LootParams params, RandomSource random, List<ItemStack> out);
    }

    private static Entry simple(int weight, Predicate<LootParams> when, Expand expand) {
        return new Entry() {
            @Override
            public int weight() {
                return weight;
            }

            @Override
            public Predicate<LootParams> when() {
                return when;
            }

            @Override
            public void expand(LootParams params, RandomSource random, List<ItemStack> out) {
                expand.run(params, random, out);
            }
        };
    }

    private static Predicate<LootParams> conditions(JsonObject json) {
        if (!json.has("conditions")) return p -> true;
        List<Predicate<LootParams>> all = new ArrayList<>();
        for (JsonElement c : json.getAsJsonArray("conditions")) all.add(condition(c.getAsJsonObject()));
        return p -> all.stream().allMatch(c -> c.test(p));
    }

    private static Predicate<LootParams> condition(JsonObject json) {
        String type = id(json, "condition");
        switch (type) {
            case "minecraft:survives_explosion":
                return p -> {
                    Float radius = p.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                    return radius == null || p.getLevel().getRandom().nextFloat() <= 1.0f / radius;
                };
            case "minecraft:random_chance": {
                float chance = json.get("chance").getAsFloat();
                return p -> p.getLevel().getRandom().nextFloat() < chance;
            }
            case "minecraft:inverted": {
                Predicate<LootParams> term = condition(json.getAsJsonObject("term"));
                return term.negate();
            }
            case "minecraft:any_of":
            case "minecraft:all_of": {
                List<Predicate<LootParams>> terms = new ArrayList<>();
                for (JsonElement t : json.getAsJsonArray("terms")) terms.add(condition(t.getAsJsonObject()));
                boolean any = type.equals("minecraft:any_of");
                return p -> any ? terms.stream().anyMatch(t -> t.test(p)) : terms.stream().allMatch(t -> t.test(p));
            }
            case "minecraft:block_state_property": {
                ResourceLocation blockId = ResourceLocation.parse(json.get("block").getAsString());
                JsonObject props = json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
                return p -> {
                    BlockState state = p.getParamOrNull(LootContextParams.BLOCK_STATE);
                    if (state == null) return false;
                    Block block = BuiltInRegistries.BLOCK.get(blockId);
                    if (!state.is(block)) return false;
                    for (Map.Entry<String, JsonElement> e : props.entrySet()) {
                        Property<?> prop = block.getStateDefinition().getProperty(e.getKey());
                        if (prop == null || !matches(state, prop, e.getValue())) return false;
                    }
                    return true;
                };
            }
            default:
                throw new IllegalArgumentException("Unsupported loot condition " + type);
        }
    }

    /** A property test: an exact value by name, or {min, max} over the values' names as numbers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matches(BlockState state, Property prop, JsonElement want) {
        String have = prop.getName(state.getValue(prop));
        if (want.isJsonPrimitive()) return have.equals(want.getAsString());
        JsonObject range = want.getAsJsonObject();
        try {
            int v = Integer.parseInt(have);
            if (range.has("min") && v < range.get("min").getAsInt()) return false;
            return !range.has("max") || v <= range.get("max").getAsInt();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A function applied to a stack after its entry made it. */
    private interface PostFn {
        ItemStack apply(LootParams params, ItemStack stack);
    }

    private static List<PostFn> functions(JsonObject json) {
        List<PostFn> out = new ArrayList<>();
        if (json.has("functions")) {
            for (JsonElement f : json.getAsJsonArray("functions")) {
                PostFn fn = function(f.getAsJsonObject());
                out.add(fn);
            }
        }
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PostFn function(JsonObject json) {
        String type = id(json, "function");
        Predicate<LootParams> when = conditions(json);
        PostFn fn;
        switch (type) {
            case "minecraft:set_count": {
                Number count = number(json.get("count"), 1);
                boolean add = json.has("add") && json.get("add").getAsBoolean();
                fn = (params, stack) -> {
                    int n = count.getInt(params.getLevel().getRandom());
                    stack.setCount(Math.max(0, add ? stack.getCount() + n : n));
                    return stack;
                };
                break;
            }
            case "minecraft:explosion_decay":
                fn = (params, stack) -> {
                    Float radius = params.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
                    if (radius == null) return stack;
                    int kept = 0;
                    for (int i = 0; i < stack.getCount(); i++) {
                        if (params.getLevel().getRandom().nextFloat() <= 1.0f / radius) kept++;
                    }
                    stack.setCount(kept);
                    return stack;
                };
                break;
            case "minecraft:copy_components": {
                List<String> include = new ArrayList<>();
                // The source field and any exclude list are ignored here. Components always come
                // from the block entity, and Minecraft's exclude filter is not applied.
                if (json.has("include")) {
                    for (JsonElement i : json.getAsJsonArray("include")) include.add(i.getAsString());
                }
                fn = (params, stack) -> {
                    BlockEntity be = params.getParamOrNull(LootContextParams.BLOCK_ENTITY);
                    if (be == null) return stack;
                    DataComponentMap from = be.collectComponents();
                    for (DataComponentType<?> t : from.keySet()) {
                        ResourceLocation tid = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t);
                        if (include.isEmpty() || (tid != null && include.contains(tid.toString()))) {
                            stack.set((DataComponentType) t, from.get(t));
                        }
                    }
                    return stack;
                };
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported loot function " + type);
        }
        return (params, stack) -> when.test(params) ? fn.apply(params, stack) : stack;
    }

    /** A number provider: a plain number, or {type: constant|uniform|binomial, ...}, or {min, max}. */
    private static Number number(JsonElement json, float fallback) {
        if (json == null) return r -> fallback;
        if (json.isJsonPrimitive()) {
            float v = json.getAsFloat();
            return r -> v;
        }
        JsonObject o = json.getAsJsonObject();
        String type = o.has("type") ? o.get("type").getAsString() : "minecraft:uniform";
        if (!type.contains(":")) type = "minecraft:" + type;
        switch (type) {
            case "minecraft:constant": {
                float v = o.get("value").getAsFloat();
                return r -> v;
            }
            case "minecraft:uniform": {
                Number min = number(o.get("min"), 0);
                Number max = number(o.get("max"), 0);
                return new Number() {
                    @Override
                    public float get(RandomSource r) {
                        float lo = min.get(r);
                        float hi = max.get(r);
                        return hi <= lo ? lo : lo + r.nextFloat() * (hi - lo);
                    }

                    @Override
                    public int getInt(RandomSource r) {
                        // Each bound is floored here, whereas Minecraft rounds each bound. So
                        // {min: 0.6, max: 2.4} draws from 0..2 here but from 1..2 there.
                        int lo = (int) Math.floor(min.get(r));
                        int hi = (int) Math.floor(max.get(r));
                        return hi <= lo ? lo : lo + r.nextInt(hi - lo + 1);
                    }
                };
            }
            case "minecraft:binomial": {
                Number n = number(o.get("n"), 0);
                Number p = number(o.get("p"), 0);
                return r -> {
                    int trials = Math.round(n.get(r));
                    float chance = p.get(r);
                    int hits = 0;
                    for (int i = 0; i < trials; i++) {
                        if (r.nextFloat() < chance) hits++;
                    }
                    return hits;
                };
            }
            default:
                throw new IllegalArgumentException("Unsupported number provider " + type);
        }
    }

    private static String id(JsonObject json, String key) {
        String s = json.get(key).getAsString();
        return s.contains(":") ? s : "minecraft:" + s;
    }
}
