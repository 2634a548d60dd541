// Stand-in for Minecraft's NbtAccounter (the game is not served by any registry).
package net.minecraft.nbt;

/** Limits the bytes and the nesting depth a read may use; exceeding either throws. */
public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative size");
        used += bytes;
        if (used > quota || used < 0) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: "
                    + used + " bytes where max allowed: " + quota);
        }
    }

    public void accountBytes(long each, long count) {
        accountBytes(Math.multiplyExact(each, count));
    }

    public void pushDepth() {
        if (++depth > maxDepth) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
    }

    public void popDepth() {
        depth--;
    }
}
