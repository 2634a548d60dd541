// Stand-in for Minecraft's User (the game is not served by any registry).
package net.minecraft.client;

import java.util.UUID;

/** The signed-in user: name, profile id and an access token (a placeholder; sign-in is not rebuilt). */
public final class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;

    public User(String name, UUID profileId, String accessToken) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
