// Stand-in for Minecraft's NbtOps, written from the mod's calls; see README.md (stubs/).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Ops over NBT tags. Lists of only bytes, ints or longs become the array tags; lists of mixed kinds
 * wrap each non-compound element in a compound under the empty key, and reading unwraps them.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number n) {
        // Each boxed kind keeps its own tag kind here, and other Number types give an int or long
        // tag when whole; Minecraft's NbtOps.createNumeric gives a DoubleTag for any number, so
        // Integer 5 becomes 5 here but 5.0d there.
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Double d) return DoubleTag.valueOf(d);
        double d = n.doubleValue();
        if (d == Math.rint(d) && !Double.isInfinite(d)) {
            long l = n.longValue();
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        }
        return DoubleTag.valueOf(d);
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) return DataResult.success(n.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (all.isEmpty()) return new ListTag();
        byte first = all.get(0).getId();
        boolean same = all.stream().allMatch(t -> t.getId() == first);
        if (same && first == Tag.TAG_BYTE) {
            byte[] a = new byte[all.size()];
            for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) all.get(i)).getAsByte();
            return new ByteArrayTag(a);
        }
        if (same && first == Tag.TAG_INT) {
            return new IntArrayTag(all.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        }
        if (same && first == Tag.TAG_LONG) {
            return new LongArrayTag(all.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        }
        ListTag list = new ListTag();
        for (Tag t : all) {
            if (same) {
                list.add(t);
            } else {
                CompoundTag wrapped = t instanceof CompoundTag c && !isWrapper(c) ? c : new CompoundTag();
                if (wrapped != t) wrapped.put(WRAPPER, t);
                list.add(wrapped);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag c) {
        return c.size() == 1 && c.contains(WRAPPER);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> out = new ArrayList<>(list.size());
            for (Tag t : list) out.add(t instanceof CompoundTag c && isWrapper(c) ? c.get(WRAPPER) : t);
            return DataResult.success(out.stream());
        }
        if (input instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte b : a.getAsArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out.stream());
        }
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()));
        return DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()));
        return DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((k, v) -> {
            if (v.getId() != Tag.TAG_END) tag.put(k, v);
        });
        return tag;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) out.put(k, c.get(k));
        return DataResult.success(out);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked")
            U same = (U) input;
            return same;
        }
        if (input instanceof CompoundTag c) {
            Map<String, U> out = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) out.put(k, convertTo(outOps, c.get(k)));
            return outOps.createMap(out);
        }
        if (input instanceof ListTag) {
            return outOps.createList(getStream(input).getOrThrow().map(t -> convertTo(outOps, t)));
        }
        // A byte array goes out as a list of converted bytes; Minecraft's NbtOps passes it to
        // outOps.createByteList as a ByteBuffer instead.
        if (input instanceof ByteArrayTag) return outOps.createList(getStream(input).getOrThrow().map(t -> convertTo(outOps, t)));
        if (input instanceof IntArrayTag a) return outOps.createIntList(IntStream.of(a.getAsArray()));
        if (input instanceof LongArrayTag a) return outOps.createLongList(LongStream.of(a.getAsArray()));
        if (input instanceof StringTag s) return outOps.createString(s.getAsString());
        if (input instanceof ByteTag b) return outOps.createByte(b.getAsByte());
        if (input instanceof ShortTag s) return outOps.createShort(s.getAsShort());
        if (input instanceof IntTag i) return outOps.createInt(i.getAsInt());
        if (input instanceof LongTag l) return outOps.createLong(l.getAsLong());
        if (input instanceof FloatTag f) return outOps.createFloat(f.getAsFloat());
        if (input instanceof DoubleTag d) return outOps.createDouble(d.getAsDouble());
        // Any other tag gives outOps.empty(); Minecraft's NbtOps throws IllegalStateException for
        // an unknown tag kind and gives empty only for an end tag.
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
