/*
 * Draws the group member HUD: a column of player heads with names, each framed green or red by
 * whether the member was seen recently. Skins come from the current server's player list, then a
 * bounded cache, and otherwise are fetched in the background on one daemon thread while a default
 * skin derived from the name is shown. Fetched skins are stored back through the client's
 * main-thread executor.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public final class GroupHud {
    private GroupHud() {}

    /**
     * Skins by lowercase name in insertion order, capped at 256 by remember.
     */
    private static final Map<String, PlayerSkin> SKINS = new LinkedHashMap<>();
    /**
     * Earliest time each lowercase name may be fetched again; new fetches start only while fewer
     * than 512 names are tracked.
     */
    private static final Map<String, Long> REQUESTED = new HashMap<>();
    private static final ExecutorService FETCH = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "Baugruppe-skins");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Gives fallback for missing or JSON null values and for values getAsString rejects.
     */
    static String text(JsonObject object, String key, String fallback) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; }
        catch (RuntimeException error) { return fallback; }
    }

    /**
     * Online means the flag is absent or true and lastSeen lies from 5 seconds ahead to under 30
     * seconds old; age 31000 is offline. A missing or malformed lastSeen throws and counts as
     * offline.
     */
    static boolean online(JsonObject member) {
        try {
            var age = System.currentTimeMillis() - member.get("lastSeen").getAsLong();
            return (!member.has("online") || member.get("online").getAsBoolean())
                    && age >= -5_000 && age < 30_000;
        } catch (RuntimeException error) { return false; }
    }

    static void head(GuiGraphicsExtractor graphics, JsonObject member, int x, int y, int size) {
        var online = online(member);
        // A dark square 2 pixels wider on each side backs the head, and a 1-pixel outline shows
        // online or offline.
        graphics.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xE80D1318);
        graphics.outline(x - 1, y - 1, size + 2, size + 2, online ? 0xFF60CD72 : 0xFFDA6262);
        PlayerFaceExtractor.extractRenderState(graphics, skin(member), x, y, size);
    }

    static PlayerSkin skin(JsonObject member) {
        var minecraft = Minecraft.getInstance();
        var name = text(member, "name", Lang.t("baugruppe.text.player_f43031"));
        var key = name.toLowerCase(Locale.ROOT);
        // A player on the current server supplies its skin directly and refreshes the cache.
        var info = minecraft.getConnection() == null ? null : minecraft.getConnection().getPlayerInfoIgnoreCase(name);
        if (info != null) remember(key, info.getSkin());
        var cached = SKINS.get(key);
        if (cached != null) return cached;
        var retry = REQUESTED.get(key);
        // Fetches start only for names of 1 to 16 letters, digits or underscores, at most once per
        // 10 minutes per name.
        if ((retry == null || retry < System.currentTimeMillis()) && REQUESTED.size() < 512 && name.matches("[A-Za-z0-9_]{1,16}")) {
            REQUESTED.put(key, System.currentTimeMillis() + 600_000);
            var id = text(member, "uuid", "");
            CompletableFuture.supplyAsync(() -> {
                        // A 32-character lowercase hex uuid is split into two 16-digit halves
                        // parsed as unsigned longs; otherwise the name is resolved to an id first.
                        UUID uuid = id.matches("[a-f0-9]{32}")
                                ? new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16))
                                : minecraft.services().profileResolver().fetchByName(name).map(GameProfile::id).orElse(null);
                        if (uuid == null) return null;
                        var profile = minecraft.services().sessionService().fetchProfile(uuid, true);
                        return profile == null ? null : profile.profile();
                    }, FETCH)
                    .thenCompose(profile -> profile == null
                            ? CompletableFuture.<Optional<PlayerSkin>>completedFuture(Optional.empty())
                            : minecraft.getSkinManager().get(profile))
                    .thenAccept(loaded -> loaded.ifPresent(skin -> minecraft.execute(() -> remember(key, skin))))
                    .exceptionally(error -> null);
        }
        // A name-based UUID gives each name a stable default skin while no real one is known.
        return DefaultPlayerSkin.get(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
    }

    private static void remember(String key, PlayerSkin skin) {
        // When full, the oldest inserted name is evicted; putting an existing key again does not
        // move it.
        if (SKINS.size() >= 256 && !SKINS.containsKey(key)) SKINS.remove(SKINS.keySet().iterator().next());
        SKINS.put(key, skin);
    }

    public static void render(GuiGraphicsExtractor graphics) {
        var client = BaugruppeClient.INSTANCE;
        var minecraft = Minecraft.getInstance();
        // Nothing is drawn when the HUD is off, there is no player, or a screen is open.
        if (client == null || client.config == null || !client.config.groupHud || minecraft.player == null || minecraft.gui.screen() != null) return;
        // Rows are 23 pixels apart from y 8; a 240-high GUI gives (240-18)/23 = 9 rows, and at
        // least one row is allowed.
        var maximum = Math.max(1, (graphics.guiHeight() - 18) / 23);
        var shown = 0;
        for (var element : client.members()) {
            if (shown >= maximum) break;
            // Non-object entries are skipped without using a row.
            if (!element.isJsonObject()) continue;
            var member = element.getAsJsonObject();
            var y = 8 + shown++ * 23;
            head(graphics, member, 8, y, 16);
            // Names are cut to 110 pixels or a third of the GUI width, whichever is smaller, and
            // drawn on a translucent backing.
            var name = minecraft.font.plainSubstrByWidth(text(member, "name", Lang.t("baugruppe.text.player_f43031")), Math.min(110, graphics.guiWidth() / 3));
            graphics.fill(28, y + 2, 32 + minecraft.font.width(name), y + 15, 0xA0000000);
            graphics.text(minecraft.font, name, 30, y + 4, 0xFFF0F0E8);
        }
    }
}
