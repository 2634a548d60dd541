// Stand-in for Minecraft's Services (the game is not served by any registry).
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.server.players.ProfileResolver;

/** The online services: session (join refused, profiles not found) and name look-up (nothing found). */
public record Services(MinecraftSessionService sessionService, ProfileResolver profileResolver) {
}
