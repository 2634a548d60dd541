// Stand-in for authlib's GameProfile (the game is not served by any registry).
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
