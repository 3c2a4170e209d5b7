// Stand-in for Minecraft's CompoundTag: a plain map of named values (the real game provides this class).
package net.minecraft.nbt;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

public class CompoundTag implements Tag {
    // Values: Byte (booleans), Integer, Long, Double, String, int[] (also UUIDs), CompoundTag, ListTag.
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void m_128359_(String key, String value) { values.put(key, value); }
    public void m_128405_(String key, int value) { values.put(key, value); }
    public void m_128356_(String key, long value) { values.put(key, value); }
    public void m_128347_(String key, double value) { values.put(key, value); }
    public void m_128379_(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }
    public void m_128385_(String key, int[] value) { values.put(key, value); }
    /**
     * Minecraft's put returns whatever tag was under the key, but here plain values (numbers,
     * strings, int arrays) are not Tag objects, so replacing one gives null.
     */
    public Tag m_128365_(String key, Tag value) { return values.put(key, value) instanceof Tag old ? old : null; }

    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        values.put(key, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public UUID m_128342_(String key) {
        if (!(values.get(key) instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("No UUID under " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }
    public int m_128451_(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }
    public long m_128454_(String key) { return values.get(key) instanceof Number n ? n.longValue() : 0L; }
    public double m_128459_(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }
    public boolean m_128471_(String key) { return values.get(key) instanceof Number n && n.byteValue() != 0; }
    public int[] m_128465_(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }
    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        if (!(values.get(key) instanceof ListTag list)) return new ListTag();
        return list.isEmpty() || typeOf(list.get(0)) == type ? list : new ListTag();
    }

    public boolean m_128441_(String key) { return values.containsKey(key); }
    public void m_128473_(String key) { values.remove(key); }

    // Minecraft's tag type ids.
    private static int typeOf(Object v) {
        if (v instanceof Byte) return 1;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Double) return 6;
        if (v instanceof String) return 8;
        if (v instanceof ListTag) return 9;
        if (v instanceof CompoundTag) return 10;
        if (v instanceof int[]) return 11;
        throw new IllegalArgumentException("Not a tag value: " + v);
    }

    // Stand-in only: the world file, in a binary layout like Minecraft's (type, name, payload; 0 ends a compound).
    public void writeFile(Path file) throws IOException {
        // Minecraft's saved-data files are gzip-compressed and put a type byte and a name before
        // the root compound; this stub writes neither, so its files and Minecraft's cannot be read
        // by each other.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(out, this);
        }
    }

    public static CompoundTag readFile(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return (CompoundTag) read(in, 10);
        }
    }

    private static void write(DataOutput out, Object v) throws IOException {
        if (v instanceof Byte b) out.writeByte(b);
        else if (v instanceof Integer i) out.writeInt(i);
        else if (v instanceof Long l) out.writeLong(l);
        else if (v instanceof Double d) out.writeDouble(d);
        else if (v instanceof String s) out.writeUTF(s);
        else if (v instanceof int[] a) {
            out.writeInt(a.length);
            for (int i : a) out.writeInt(i);
        } else if (v instanceof ListTag list) {
            out.writeByte(list.isEmpty() ? 0 : typeOf(list.get(0)));
            out.writeInt(list.size());
            for (Tag t : list) write(out, t);
        } else {
            for (Map.Entry<String, Object> e : ((CompoundTag) v).values.entrySet()) {
                out.writeByte(typeOf(e.getValue()));
                out.writeUTF(e.getKey());
                write(out, e.getValue());
            }
            out.writeByte(0);
        }
    }

    private static Object read(DataInput in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 6: return in.readDouble();
            case 8: return in.readUTF();
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 9: {
                ListTag list = new ListTag();
                int elementType = in.readByte(), n = in.readInt();
                for (int i = 0; i < n; i++) list.add((Tag) read(in, elementType));
                return list;
            }
            case 10: {
                CompoundTag tag = new CompoundTag();
                for (int t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.values.put(key, read(in, t));
                }
                return tag;
            }
            default: throw new IOException("Bad tag type " + type);
        }
    }

    @Override
    public String toString() {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        // Unlike Minecraft's SNBT text, doubles have no d suffix, int arrays print as [1, 2]
        // rather than [I;1,2], and strings are not escaped.
        values.forEach((k, v) -> j.add(k + ": " + (v instanceof String s ? '"' + s + '"'
                : v instanceof int[] a ? Arrays.toString(a)
                : v instanceof Byte b ? b + "b" : v instanceof Long l ? l + "L" : v.toString())));
        return j.toString();
    }
}
