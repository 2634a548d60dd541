package de.alsazo.baugruppe.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alsazo.baugruppe.model.Records;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * World outlines of the group's marked containers, and the chest chosen with Find → Highlight,
 * which stands out in the world and on the HUD while its minute lasts.
 */
final class ChestMarkers {
    private static final int MARKED = 0xFFC9B3FF;
    private static final int FOCUSED = 0xFFFFD166;

    private ChestMarkers() {
    }

    static void register() {
        LevelRenderEvents.BEFORE_GIZMOS.register(context -> {
            var client = BaugruppeClient.INSTANCE;
            Records.World world = client == null || client.config == null || Minecraft.getInstance().level == null ? null : client.world();
            if (world == null) {
                return;
            }
            Records.StockLocation focused = client.focusedChest();
            if (!client.config.chestMarkers && focused == null) {
                return;
            }
            try (var ignored = context.levelRenderer().collectPerFrameRenderThreadGizmos()) {
                // Storage markers off hides the marked containers but keeps a requested highlight.
                if (client.config.chestMarkers) {
                    for (JsonElement element : client.sources()) {
                        BlockPos pos = here(world, element);
                        if (pos != null && (focused == null || !Wire.block(focused.pos()).equals(pos))) {
                            Gizmos.cuboid(box(pos).inflate(0.01D), GizmoStyle.stroke(MARKED, 2.0F));
                        }
                    }
                }
                if (focused != null) {
                    BlockPos pos = Wire.block(focused.pos());
                    AABB box = box(pos);
                    Gizmos.cuboid(box.inflate(0.03D), GizmoStyle.stroke(FOCUSED, 4.0F));
                    Gizmos.billboardText(focused.label(), new Vec3((box.minX + box.maxX) / 2.0D, box.maxY + 0.5D,
                            (box.minZ + box.maxZ) / 2.0D), TextGizmo.Style.forColorAndCentered(FOCUSED));
                }
            }
        });
    }

    /** Shows the highlighted chest's name, position and distance while the highlight lasts. */
    static void hud(GuiGraphicsExtractor graphics) {
        var minecraft = Minecraft.getInstance();
        var client = BaugruppeClient.INSTANCE;
        if (client == null || client.config == null || minecraft.player == null || minecraft.gui.screen() != null) {
            return;
        }
        Records.StockLocation focused = client.focusedChest();
        if (focused == null) {
            return;
        }
        Records.Pos pos = focused.pos();
        long distance = Math.round(Math.sqrt(minecraft.player.distanceToSqr(pos.x() + 0.5D, pos.y() + 0.5D, pos.z() + 0.5D)));
        String text = minecraft.font.plainSubstrByWidth(focused.label() + " \u00b7 " + pos.x() + " / " + pos.y() + " / " + pos.z()
                + " \u00b7 " + distance + " m", Math.max(20, graphics.guiWidth() - 48));
        int width = minecraft.font.width(text) + 32;
        int x = (graphics.guiWidth() - width) / 2;
        // Below the reserved-area hint, which takes the top row.
        int y = 30;
        Shapes.surface(graphics, x, y, x + width, y + 24, 0xB8131018, 0xA80C0D11, 0xFFB8943A, 5, true);
        graphics.item(ContainerAppearance.icon(focused), x + 5, y + 4);
        graphics.text(minecraft.font, text, x + 25, y + 8, FOCUSED, false);
    }

    /** The marked container's position when it is a chest source of the current world, else null. */
    private static BlockPos here(Records.World world, JsonElement element) {
        try {
            JsonObject source = element.getAsJsonObject();
            if (!Wire.text(source, "type", "").equals(Records.SourceType.CHEST.name())) {
                return null;
            }
            Records.Pos pos = Wire.GSON.fromJson(source.get("pos"), Records.Pos.class);
            // The id names world, dimension and position, so it tells whether the chest is here.
            return pos != null && Records.chestId(world, pos).equals(Wire.text(source, "id", "")) ? Wire.block(pos) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** One block, or both halves of a double chest, whose marker sits on one canonical half. */
    private static AABB box(BlockPos pos) {
        var level = Minecraft.getInstance().level;
        var state = level.hasChunkAt(pos) ? level.getBlockState(pos) : null;
        if (state != null && state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            return new AABB(Math.min(pos.getX(), other.getX()), pos.getY(), Math.min(pos.getZ(), other.getZ()),
                    Math.max(pos.getX(), other.getX()) + 1, pos.getY() + 1, Math.max(pos.getZ(), other.getZ()) + 1);
        }
        return new AABB(pos);
    }
}
