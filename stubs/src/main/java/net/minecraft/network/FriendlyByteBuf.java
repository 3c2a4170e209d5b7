// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf wrapper with var-ints, UTF-8 strings, UUIDs and enums.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Minecraft's FriendlyByteBuf extends netty's ByteBuf itself; this stub only wraps one and passes
 * on nothing but doubles.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // Minecraft throws netty's EncoderException here and DecoderException on a bad read; this
        // stub uses IllegalArgumentException and IllegalStateException.
        if (s.length() > MAX_STRING || bytes.length > MAX_STRING * 3) throw new IllegalArgumentException("String too big: " + s.length());
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        int n = m_130242_();
        if (n < 0 || n > MAX_STRING * 3 || n > source.readableBytes()) throw new IllegalStateException("Bad string length " + n);
        String s = source.toString(source.readerIndex(), n, StandardCharsets.UTF_8);
        source.skipBytes(n);
        if (s.length() > MAX_STRING) throw new IllegalStateException("String too long: " + s.length());
        return s;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }
}
