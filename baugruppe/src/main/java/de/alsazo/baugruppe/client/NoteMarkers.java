/*
 * Shows schematic notes near the camera in two ways: arrows drawn in the world, and labels on the
 * HUD. In the world pass, the end-of-extraction hook collects notes within range with a
 * distance-based fade, keeps the nearest 64 and stores them in the level render state. The
 * before-gizmos hook reads that list back and draws one downward arrow per note. `hud` recomputes
 * the note list on its own, projects each note to the screen and stacks the labels so they do not
 * overlap.
 */
package de.alsazo.baugruppe.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class NoteMarkers {
    /**
     * A note paired with its fade alpha, 0 to 255, as computed during extraction.
     */
    private record Frame(SchematicNotes.Located note, int alpha) {
    }

    /**
     * Key that carries the frame list from the extraction event to the render event through the
     * level render state.
     */
    private static final RenderStateDataKey<List<Frame>> NOTES = RenderStateDataKey.create(() -> "baugruppe:notes");

    /**
     * The configured view distance, limited to 8 to 32 blocks.
     */
    private static double range(BaugruppeClient client) {
        return Math.clamp(client.config.noteDistance, 8, 32);
    }

    /**
     * Fully opaque until the last 2 blocks of the range, then fading linearly. Example: at range
     * 16, a distance of 14 or less gives 255, 15 gives 127, and 16 gives 0.
     */
    private static int opacity(double distance, double range) {
        return (int) Math.clamp((range - distance) / 2.0D * 255.0D, 0.0D, 255.0D);
    }

    static void register() {
        LevelExtractionEvents.END_EXTRACTION.register(context -> {
            var client = BaugruppeClient.INSTANCE;
            // With no client or no plan bounds, the plan is null and an empty list is stored,
            // which clears the previous frame's arrows.
            var plan = client == null || client.planBounds() == null ? null : client.currentPlan();
            List<Frame> frames = new ArrayList<>();
            if (plan != null && client.config.schematicNotes) {
                double max = range(client);
                for (var note : SchematicNotes.list(plan)) {
                    double distance = Math.sqrt(note.pos().distToCenterSqr(context.camera().position()));
                    if (distance < max) {
                        frames.add(new Frame(note, opacity(distance, max)));
                    }
                }
                // Sorting nearest first before the cut to 64 keeps the closest notes.
                frames.sort(Comparator.comparingDouble(frame -> frame.note().pos().distToCenterSqr(context.camera().position())));
                if (frames.size() > 64) {
                    frames = frames.subList(0, 64);
                }
            }
            ((FabricRenderState) context.levelState()).setData(NOTES, List.copyOf(frames));
        });
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            var frames = ((FabricRenderState) context.levelState()).getDataOrDefault(NOTES, List.of());
            if (frames.isEmpty()) {
                return;
            }
            // The try-with-resources block closes the per-frame gizmo collection scope after all
            // arrows are added.
            try (var ignored = context.levelRenderer().collectPerFrameRenderThreadGizmos()) {
                for (var frame : frames) {
                    var note = frame.note();
                    var anchor = Vec3.atCenterOf(note.pos()).add(0.0D, 0.55D, 0.0D);
                    // The colours carry no alpha byte, so the frame's alpha is ORed into the top 8
                    // bits. Water-bucket notes get their own colour.
                    int rgb = note.note().item().equals("minecraft:water_bucket") ? 0x006ECFFF : 0x00D1B6FF;
                    // The arrow points down from 0.65 above the anchor to the anchor, which sits
                    // 0.55 above the block centre.
                    Gizmos.arrow(anchor.add(0.0D, 0.65D, 0.0D), anchor, (frame.alpha() << 24) | rgb, 2.0F);
                }
            }
        });
    }

    /**
     * Nothing is drawn while a screen is open, with no player or plan bounds, or when notes are
     * turned off.
     */
    static void hud(GuiGraphicsExtractor context) {
        var minecraft = Minecraft.getInstance();
        var client = BaugruppeClient.INSTANCE;
        if (client == null || minecraft.player == null || minecraft.gui.screen() != null
                || client.planBounds() == null || !client.config.schematicNotes) {
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        var cameraPos = camera.position();
        double range = range(client);
        // Squared distance is compared with `range * range`, so no square root is needed for
        // filtering. Notes are kept nearest first, so the closest ones claim label space first.
        var notes = SchematicNotes.list(client.currentPlan()).stream()
                .filter(note -> note.pos().distToCenterSqr(cameraPos) < range * range)
                .sorted(Comparator.comparingDouble(note -> note.pos().distToCenterSqr(cameraPos)))
                .limit(64).toList();
        // The matrix has no camera translation, which is why each note position is taken relative
        // to the camera before it is transformed.
        var matrix = camera.getViewRotationProjectionMatrix(new Matrix4f());
        context.nextStratum();
        var placed = new ArrayList<int[]>();
        for (int index = 0; index < notes.size(); index++) {
            var note = notes.get(index);
            var relative = Vec3.atCenterOf(note.pos()).add(0.0D, 1.25D, 0.0D).subtract(cameraPos);
            var clip = new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0F);
            matrix.transform(clip);
            // Points behind or almost on the camera plane are skipped before the perspective
            // divide.
            if (clip.w <= 0.01F) {
                continue;
            }
            float ndcX = clip.x / clip.w;
            float ndcY = clip.y / clip.w;
            float ndcZ = clip.z / clip.w;
            // Points outside the view volume in normalized coordinates are skipped.
            if (Math.abs(ndcX) > 1.0F || Math.abs(ndcY) > 1.0F || ndcZ < 0.0F || ndcZ > 1.0F) {
                continue;
            }
            int alpha = opacity(Math.sqrt(note.pos().distToCenterSqr(cameraPos)), range);
            if (alpha < 8) {
                continue;
            }
            // Normalized coordinates are mapped to GUI pixels, with y flipped. Example: ndcX 0
            // lands at half the GUI width.
            int anchorX = Math.round((ndcX + 1.0F) * context.guiWidth() / 2.0F);
            int anchorY = Math.round((1.0F - ndcY) * context.guiHeight() / 2.0F);
            boolean icon = !note.note().item().isEmpty();
            var text = minecraft.font.plainSubstrByWidth(note.note().text(), Math.max(20, context.guiWidth() - 56));
            // Padding is 32 with an item icon and 14 without.
            int width = minecraft.font.width(text) + (icon ? 32 : 14);
            int height = icon ? 24 : 20;
            int x = Math.clamp(anchorX - width / 2, 4, Math.max(4, context.guiWidth() - width - 4));
            int y = anchorY - height;
            // The label is pushed up above any placed box it overlaps, with a 3-unit gap,
            // repeating until it stops moving or 64 rounds pass.
            for (int step = 0; step < 64; step++) {
                int next = y;
                for (int[] box : placed)
                    if (x < box[0] + box[2] + 3 && x + width + 3 > box[0] && y < box[1] + box[3] + 3 && y + height + 3 > box[1])
                        next = Math.min(next, box[1] - height - 4);
                if (next == y)
                    break;
                y = next;
            }
            // If pushing up runs off the top, the label is placed below the anchor instead and
            // pushed downward past overlaps.
            if (y < 4) {
                y = anchorY + 6;
                for (int step = 0; step < 64; step++) {
                    int next = y;
                    for (int[] box : placed)
                        if (x < box[0] + box[2] + 3 && x + width + 3 > box[0] && y < box[1] + box[3] + 3 && y + height + 3 > box[1])
                            next = Math.max(next, box[1] + box[3] + 4);
                    if (next == y)
                        break;
                    y = next;
                }
            }
            // A label that still leaves the screen margin is dropped.
            if (y < 4 || y + height > context.guiHeight() - 4)
                continue;
            placed.add(new int[]{x, y, width, height});
            // A displaced label gets a leader line: horizontal from the box's near edge at its
            // centre to the anchor column, then vertical to the anchor.
            if (y != anchorY - height) {
                int lineY = y < anchorY ? y + height : y;
                int lineX = x + width / 2;
                int lineColor = (alpha * 140 / 255) << 24 | 0x00BEA7DB;
                context.fill(Math.min(lineX, anchorX), lineY, Math.max(lineX, anchorX) + 1, lineY + 1, lineColor);
                context.fill(anchorX, Math.min(lineY, anchorY), anchorX + 1, Math.max(lineY, anchorY) + 1, lineColor);
            }
            // The background, fill and border alphas are each scaled from the label's alpha.
            Shapes.surface(context, x, y, x + width, y + height, (alpha * 184 / 255) << 24 | 0x00131018,
                    (alpha * 168 / 255) << 24 | 0x000C0D11, (alpha * 105 / 255) << 24 | 0x00827489, 5, true);
            // The item icon is drawn only above alpha 90, so fainter labels show text only.
            if (icon && alpha > 90) {
                var stack = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(note.note().item())).getDefaultInstance();
                context.item(stack, x + 5, y + 4);
            }
            // `(height - 9) / 2` centres a 9-unit text line, giving 7 in icon boxes and 5
            // otherwise.
            context.text(minecraft.font, text, x + (icon ? 25 : 7), y + (height - 9) / 2, (alpha << 24) | 0x00F7F3FC, false);
        }
    }
}
