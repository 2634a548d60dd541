// Stand-in for Minecraft's InputConstants (the game is not served by any registry).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Key codes (the GLFW values) and keys by type and code, with names such as "key.keyboard.f8". */
public final class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_B = 66;
    public static final int KEY_N = 78;
    public static final int KEY_W = 87;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int KEY_F8 = 297;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_LCONTROL = 341;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final Map<String, Key> BY_NAME = new HashMap<>();

    private InputConstants() {
    }

    /** The keyboard name of a key code: "a", "0", "f8", "escape", ...; null for codes without one. */
    static String keyName(int code) {
        if (code >= 65 && code <= 90 || code >= 48 && code <= 57) return String.valueOf((char) code).toLowerCase(Locale.ROOT);
        if (code >= 290 && code <= 314) return "f" + (code - 289);
        return switch (code) {
            case KEY_SPACE -> "space";
            case KEY_ESCAPE -> "escape";
            case KEY_RETURN -> "enter";
            case KEY_TAB -> "tab";
            case KEY_BACKSPACE -> "backspace";
            case 260 -> "insert";
            case KEY_DELETE -> "delete";
            case KEY_RIGHT -> "right";
            case KEY_LEFT -> "left";
            case KEY_DOWN -> "down";
            case KEY_UP -> "up";
            case 266 -> "page.up";
            case 267 -> "page.down";
            case KEY_HOME -> "home";
            case KEY_END -> "end";
            case KEY_LSHIFT -> "left.shift";
            case KEY_LCONTROL -> "left.control";
            case 342 -> "left.alt";
            case 344 -> "right.shift";
            case 345 -> "right.control";
            default -> null;
        };
    }

    /** A key by its full name, e.g. "key.keyboard.f8" or "key.mouse.left"; UNKNOWN if there is none. */
    public static Key getKey(String name) {
        synchronized (BY_NAME) {
            if (BY_NAME.isEmpty()) {
                for (int code = 32; code <= 350; code++) {
                    if (keyName(code) != null) BY_NAME.put("key.keyboard." + keyName(code), Type.KEYSYM.getOrCreate(code));
                }
                for (int button = 0; button < 3; button++) {
                    Key key = Type.MOUSE.getOrCreate(button);
                    BY_NAME.put(key.getName(), key);
                }
            }
            // A name not in the table gives UNKNOWN here, while the game parses numeric names such
            // as "key.keyboard.42" into a key and throws IllegalArgumentException for other
            // unknown names.
            return BY_NAME.getOrDefault(name.toLowerCase(Locale.ROOT), UNKNOWN);
        }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            synchronized (keys) {
                Key key = keys.get(value);
                if (key == null) {
                    key = new Key(this, value);
                    keys.put(value, key);
                }
                return key;
            }
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            String suffix = switch (type) {
                case MOUSE -> "mouse." + (value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1));
                // Codes keyName lacks, such as right alt (346), get a numeric name here, like
                // "key.keyboard.346", while the game names that key "key.keyboard.right.alt".
                case KEYSYM -> "keyboard." + (keyName(value) == null ? value < 0 ? "unknown" : String.valueOf(value) : keyName(value));
                case SCANCODE -> "scancode." + value;
            };
            this.name = "key." + suffix;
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
