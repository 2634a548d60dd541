// Stand-in for authlib's MinecraftSessionService (the game is not served by any registry).
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

/**
 * The sign-in service is not rebuilt: joining a server is always refused (so logins stay
 * unverified) and profile look-ups find nothing.
 */
public final class MinecraftSessionService {
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        throw new AuthenticationException("The sign-in service is not available");
    }

    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        return null;
    }
}
