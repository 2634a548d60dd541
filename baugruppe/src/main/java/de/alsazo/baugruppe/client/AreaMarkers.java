package de.alsazo.baugruppe.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;

/**
 * Frames each reserved layer range of the shown build in the reserving member's colour, and names
 * whose reserved area the player stands in.
 */
final class AreaMarkers {
    private AreaMarkers() {
    }

    static void register() {
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            var client = BaugruppeClient.INSTANCE;
            int[] bounds = client == null || client.config == null || !client.config.areaOverlay ? null : client.planBounds();
            if (bounds == null) {
                return;
            }
            List<JsonObject> areas = client.areas();
            if (areas.isEmpty()) {
                return;
            }
            try (var ignored = context.levelRenderer().collectPerFrameRenderThreadGizmos()) {
                for (JsonObject area : areas) {
                    long minY = Wire.number(area, "minY", 0), maxY = Wire.number(area, "maxY", -1);
                    if (minY > maxY) {
                        continue;
                    }
                    // Bounds are {minX, minZ, maxX, maxZ} in blocks; the frame encloses whole blocks.
                    var frame = new AABB(bounds[0], minY, bounds[1], bounds[2] + 1, maxY + 1, bounds[3] + 1).inflate(0.02D);
                    Gizmos.cuboid(frame, GizmoStyle.stroke(BaugruppeClient.memberColor(Wire.text(area, "actor", "")), 2.5F));
                }
            }
        });
    }

    /** "Y 64–70 · Reserved by …" for every reserved area around the player, in its owner's colour. */
    static void hud(GuiGraphicsExtractor graphics) {
        var minecraft = Minecraft.getInstance();
        var client = BaugruppeClient.INSTANCE;
        if (client == null || client.config == null || !client.config.areaOverlay || minecraft.player == null
                || minecraft.gui.screen() != null) {
            return;
        }
        int[] bounds = client.planBounds();
        BlockPos at = minecraft.player.blockPosition();
        if (bounds == null || at.getX() < bounds[0] || at.getX() > bounds[2] || at.getZ() < bounds[1] || at.getZ() > bounds[3]) {
            return;
        }
        // One segment per area around the player: a swatch in its owner's colour and its text.
        List<String> texts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (JsonObject area : client.areas()) {
            long minY = Wire.number(area, "minY", 0), maxY = Wire.number(area, "maxY", -1);
            if (at.getY() < minY || at.getY() > maxY) {
                continue;
            }
            String actor = Wire.text(area, "actor", "");
            String owner = actor.equals(client.actorId()) ? Lang.t("baugruppe.you") : client.memberName(actor);
            texts.add("Y " + minY + "\u2013" + maxY + " \u00b7 " + Lang.t("baugruppe.text.reserved_by_7834c3") + owner);
            colors.add(BaugruppeClient.memberColor(actor));
        }
        if (texts.isEmpty()) {
            return;
        }
        int width = 4;
        for (String text : texts) {
            width += 12 + minecraft.font.width(text) + 10;
        }
        // Centred in the top row; the chest highlight sits below it.
        int x = Math.max(4, (graphics.guiWidth() - width) / 2);
        int y = 6;
        Shapes.surface(graphics, x, y, x + width, y + 20, 0xB8131018, 0xA80C0D11, 0xA0827489, 5, true);
        int cursor = x + 7;
        for (int index = 0; index < texts.size(); index++) {
            UiKit.round(graphics, cursor, y + 6, cursor + 8, y + 14, colors.get(index), 2);
            graphics.text(minecraft.font, texts.get(index), cursor + 12, y + 6, 0xFFF7F3FC, false);
            cursor += 12 + minecraft.font.width(texts.get(index)) + 10;
        }
    }
}
