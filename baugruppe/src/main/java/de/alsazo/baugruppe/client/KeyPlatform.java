package de.alsazo.baugruppe.client;

import com.mojang.blaze3d.platform.InputConstants;

/** Input details of the mod's menu key. */
final class KeyPlatform {
    private KeyPlatform() {
    }

    /** The menu key is a keyboard key, bound by its key code. */
    static InputConstants.Type type() {
        return InputConstants.Type.KEYSYM;
    }
}
