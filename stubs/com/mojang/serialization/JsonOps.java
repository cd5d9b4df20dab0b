// Stand-in for DataFixerUpper's JsonOps, written from the mod's calls; see README.md (stubs/).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Ops over Gson trees: objects are maps, arrays lists, primitives numbers, booleans and strings. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray array = new JsonArray();
        input.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList().stream());
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach((k, v) -> {
            if (!(v instanceof JsonNull)) object.add(k, v);
        });
        return object;
    }

    /** Entries whose value is JSON null count as absent. */
    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return DataResult.error(() -> "Not a JSON object: " + input);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (!(e.getValue() instanceof JsonNull)) out.put(e.getKey(), e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        if (input == null || input instanceof JsonNull) return outOps.empty();
        if (input instanceof JsonObject object) {
            Map<String, U> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) out.put(e.getKey(), convertTo(outOps, e.getValue()));
            return outOps.createMap(out);
        }
        if (input instanceof JsonArray array) {
            return outOps.createList(array.asList().stream().map(e -> convertTo(outOps, e)));
        }
        JsonPrimitive p = input.getAsJsonPrimitive();
        if (p.isString()) return outOps.createString(p.getAsString());
        if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        // Here whole numbers become Integer if they fit an int, else Long, and anything else
        // becomes Double (5 gives Integer 5, 5.0 gives Double 5.0), all passed through
        // createNumeric. The library's JsonOps narrows further, to byte, short or float where
        // exact, and calls the typed create methods.
        return outOps.createNumeric(plainNumber(p.getAsNumber()));
    }

    /** Gson's lazily parsed numbers as Integer, Long or Double. */
    private static Number plainNumber(Number n) {
        if (n instanceof Integer || n instanceof Long || n instanceof Double || n instanceof Float
                || n instanceof Short || n instanceof Byte) return n;
        String s = n.toString();
        try {
            long l = Long.parseLong(s);
            return l == (int) l ? (Number) (int) l : (Number) l;
        } catch (NumberFormatException e) {
            return n.doubleValue();
        }
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
