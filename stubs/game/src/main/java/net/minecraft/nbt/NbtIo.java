// Stand-in for Minecraft's NbtIo (the game is not served by any registry).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes binary NBT: a root compound as type id 10, an (empty) name, then its payload.
 * The compressed forms are gzip streams of the same bytes.
 */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        // Failures while reading the payload reach the caller as IOException in this stub, while
        // Minecraft wraps them in ReportedNbtException with a crash report.
        return (CompoundTag) readPayload(type, in, accounter);
    }

    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        // This stub leaves the gzip stream and the caller's stream open, unlike Minecraft, which
        // closes them once the read ends.
        return read(data, accounter);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(tag, out);
        }
    }

    /** Writes a gzip stream; the caller's stream is finished but not closed. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        // Minecraft closes the caller's stream once it has written, but this stub does not.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        gzip.finish();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END -> {
                acc.accountBytes(8);
                return EndTag.INSTANCE;
            }
            case Tag.TAG_BYTE -> {
                acc.accountBytes(9);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                acc.accountBytes(10);
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                acc.accountBytes(12);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                acc.accountBytes(16);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                acc.accountBytes(12);
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                acc.accountBytes(16);
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24);
                acc.accountBytes(1, n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2, s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                acc.pushDepth();
                try {
                    byte element = in.readByte();
                    int n = length(in);
                    if (element == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                    acc.accountBytes(37);
                    acc.accountBytes(4, n);
                    List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                    for (int i = 0; i < n; i++) list.add(readPayload(element, in, acc));
                    return new ListTag(list);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_COMPOUND -> {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    Map<String, Tag> map = new LinkedHashMap<>();
                    byte t;
                    while ((t = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(28);
                        acc.accountBytes(2, key.length());
                        Tag value = readPayload(t, in, acc);
                        if (map.put(key, value) == null) acc.accountBytes(36);
                    }
                    return new CompoundTag(map);
                } finally {
                    acc.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24);
                acc.accountBytes(4, n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = length(in);
                acc.accountBytes(24);
                acc.accountBytes(8, n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        return n;
    }
}
