// Stand-in for Fabric API's KeyMappingHelper (the game is not served by any registry).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Every mapping already takes key presses once created; this refuses a second one of the same name. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (KeyMapping.byName(mapping.getName()) != mapping) {
            throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
        }
        return mapping;
    }
}
