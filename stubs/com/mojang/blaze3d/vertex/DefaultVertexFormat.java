// Stand-in for Minecraft's DefaultVertexFormat, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The stock vertex layouts. */
public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat("block",
            List.of("Position", "Color", "UV0", "UV2", "Normal"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color",
            List.of("Position", "Color"));
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal",
            List.of("Position", "Color", "Normal"));

    private DefaultVertexFormat() {}
}
