// Stand-in for Minecraft's InputConstants, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Input key codes and the key identity objects built from them. */
public class InputConstants {
    /** The "no key" key. */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    /** The device a key code belongs to. */
    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The one Key object for this code of this type. */
        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> {
                String name = v == -1 ? prefix + ".unknown" : prefix + "." + v;
                return new Key(name, this, v);
            });
        }
    }

    /** A key: its type, code and translation name. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
