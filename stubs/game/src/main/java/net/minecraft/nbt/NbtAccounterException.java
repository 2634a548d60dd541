// Stand-in for Minecraft's NbtAccounterException (the game is not served by any registry).
package net.minecraft.nbt;

/** Thrown when a read goes over its NbtAccounter limits. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
