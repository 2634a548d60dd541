// Stand-in for authlib's ProfileResult (the game is not served by any registry).
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
