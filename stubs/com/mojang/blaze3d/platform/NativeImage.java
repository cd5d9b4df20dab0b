// Stand-in for Minecraft's NativeImage, written from the mod's calls; see README.md (stubs/).
package com.mojang.blaze3d.platform;

/** An in-memory RGBA image: a plain int array, no native memory. */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel at (x, y), in the packed ABGR order of the real class. */
    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[x + y * width] = abgr;
    }

    /** Reads the bound GL texture back; there is no GL here, so the pixels stay as they are. */
    public void downloadTexture(int level, boolean opaque) {
        check(0, 0);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format(java.util.Locale.ROOT,
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    /** Pixel formats. */
    public enum Format {
        RGBA,
        RGB,
        LUMINANCE_ALPHA,
        LUMINANCE
    }
}
