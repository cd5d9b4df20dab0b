// Stand-in for Minecraft's VarLong, written from the mod's calls; see README.md (stubs/).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Longs written seven bits a byte, low bits first; the top bit says more bytes follow. */
public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static long read(ByteBuf buf) {
        long value = 0;
        int size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 0x7F) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) throw new IllegalStateException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0L) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
