// Stand-in for Minecraft's VertexFormat, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named vertex layout: its name and element names. */
public class VertexFormat {
    private final String name;
    private final List<String> elements;

    VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + ": " + String.join(", ", elements) + "]";
    }

    /** How vertices are grouped into primitives. */
    public enum Mode {
        LINES,
        LINE_STRIP,
        TRIANGLES,
        TRIANGLE_STRIP,
        TRIANGLE_FAN,
        QUADS
    }
}
