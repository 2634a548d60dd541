// Stand-in for Minecraft's profile resolver (the game is not served by any registry).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Optional;

/** Looks up profiles by name; the profile service is not rebuilt, so nothing is found. */
public final class ProfileResolver {
    public Optional<GameProfile> fetchByName(String name) {
        return Optional.empty();
    }
}
