/*
 * Holds and draws a hover popup that lists where stock of one material item is found. `show`
 * receives a material line, sorts its sources, and fixes the scale, size and screen position.
 * `keepOrClose` and `scroll` then act on that state between calls. `render` draws the item header,
 * the visible window of source rows, a footer and an optional scrollbar. An empty `item` means the
 * popup is closed, and every query method checks that.
 */
package de.alsazo.baugruppe.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.alsazo.baugruppe.model.Records;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class MaterialSourcePopup {
    private String item = "";
    private String group = "";
    /**
     * Sources in display order, replaced on each `show`; `offset` is the index of the first
     * visible row within this list.
     */
    private List<Records.StockLocation> sources = List.of();
    private int offset;
    private int x;
    private int y;
    /**
     * `w` and `h` are in unscaled popup units, while `x` and `y` are screen pixels, so `contains`
     * multiplies the size by `scale` before hit-testing.
     */
    private int w;
    private int h;
    private int capacity;
    private float scale;
    private long lastHover;

    /**
     * Only `item` and the sources are reset. Because `item` becomes empty, the next `show` sees a
     * new item and resets `offset`.
     */
    void clear() {
        item = "";
        sources = List.of();
    }

    boolean contains(double mouseX, double mouseY) {
        return !item.isEmpty() && mouseX >= x && mouseX < x + w * scale && mouseY >= y && mouseY < y + h * scale;
    }

    boolean active() {
        return !item.isEmpty();
    }

    void show(Records.MaterialLine line, BaugruppeClient client, int mouseX, int mouseY, int width, int height, float uiScale) {
        // The scroll offset is reset only when the item changes, so repeated `show` calls for the
        // same line keep the scroll position.
        if (!line.itemId().equals(item)) {
            offset = 0;
            item = line.itemId();
        }
        group = client.config.group;
        LocalPlayer player = Minecraft.getInstance().player;
        // Chests sort before other source types, then nearer ones first by squared distance to the
        // block centre. Sources without a player or position sort last, and `sourceId` breaks
        // ties.
        sources = line.locations().stream()
                .sorted(Comparator.comparingInt((Records.StockLocation source) -> source.type() == Records.SourceType.CHEST ? 0 : 1)
                        .thenComparingDouble(source -> player == null || source.pos() == null ? Double.MAX_VALUE : player.distanceToSqr(source.pos().x() + 0.5D, source.pos().y() + 0.5D, source.pos().z() + 0.5D))
                        .thenComparing(Records.StockLocation::sourceId))
                .toList();
        scale = Math.min(1.0F, Math.max(0.65F, uiScale));
        w = Math.min(410, (int) ((width - 16) / scale));
        // Rows that fit in 72% of the scaled screen height, after 62 units of header and footer,
        // at 43 units per row, kept between 1 and 6. Example: height 240 at scale 1 gives (172.8 -
        // 62) / 43 = 2.57, so 2 rows.
        capacity = Math.max(1, Math.min(6, (int) ((height * 0.72D / scale - 62) / 43)));
        // The offset is clamped again because the source count or the capacity may have shrunk
        // since the last call.
        offset = Math.clamp(offset, 0, Math.max(0, sources.size() - capacity));
        // At least one row of height is kept so an empty list still has room for the "none"
        // message.
        h = 62 + 43 * Math.max(1, Math.min(capacity, sources.size()));
        // The popup sits 12 right of and 18 below the cursor, 8 pixels from the edges.
        // `Math.max(8, …)` stops the upper bound from dropping below the lower one when the popup
        // is wider than the screen, which `Math.clamp` rejects.
        x = Math.clamp(mouseX + 12, 8, Math.max(8, width - (int) Math.ceil(w * scale) - 8));
        y = Math.clamp(mouseY + 18, 8, Math.max(8, height - (int) Math.ceil(h * scale) - 8));
        lastHover = System.currentTimeMillis();
    }

    /**
     * The popup closes when the selected group changes. While the pointer stays inside, the timer
     * is refreshed. Outside, the popup closes only after 220 ms without a hover.
     */
    void keepOrClose(double mouseX, double mouseY, BaugruppeClient client) {
        if (!group.equals(client.config.group)) {
            clear();
        } else if (contains(mouseX, mouseY)) {
            lastHover = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - lastHover > 220L) {
            clear();
        }
    }

    /**
     * Returns true to consume the scroll event. Each event moves one row whatever its magnitude,
     * and a positive amount moves toward the top.
     */
    boolean scroll(double mouseX, double mouseY, double amount) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        offset = Math.clamp(offset - (int) Math.signum(amount), 0, Math.max(0, sources.size() - capacity));
        lastHover = System.currentTimeMillis();
        return true;
    }

    void render(GuiGraphicsExtractor context, BaugruppeClient client) {
        if (!active()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        // The translate is applied before the scale, so all drawing coordinates below are in
        // unscaled popup units.
        context.nextStratum();
        context.pose().pushMatrix();
        context.pose().translate(x, y);
        context.pose().scale(scale, scale);
        Shapes.surface(context, 0, 0, w, h, 0xFD19171F, 0xFD0C0D11, 0xFF62576F, 7, true);
        ItemStack stack = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(item)).getDefaultInstance();
        context.item(stack, 10, 9);
        context.text(font, font.plainSubstrByWidth(stack.getHoverName().getString(), w - 48), 32, 10, UiKit.INK, false);
        // Chests and all other sources are counted separately for the header line.
        long chests = sources.stream().filter(source -> source.type() == Records.SourceType.CHEST).count();
        context.text(font, Lang.t("baugruppe.material.sources", chests, sources.size() - chests), 10, 30, UiKit.MUTED, false);
        context.fill(10, 43, w - 10, 44, 0xFF35303F);

        if (sources.isEmpty()) {
            context.text(font, font.plainSubstrByWidth(Lang.t("baugruppe.storage.none"), w - 24), 12, 58, UiKit.MUTED, false);
        }
        for (int index = offset; index < Math.min(sources.size(), offset + capacity); index++) {
            var source = sources.get(index);
            int rowY = 50 + (index - offset) * 43;
            boolean chest = source.type() == Records.SourceType.CHEST;
            // The owner's member JSON is found by matching its "id". If none matches, a stub
            // holding only the display name is built so a skin can still be looked up.
            JsonObject member = new JsonObject();
            for (JsonElement element : client.members()) {
                if (element.isJsonObject() && GroupHud.text(element.getAsJsonObject(), "id", "").equals(source.owner())) {
                    member = element.getAsJsonObject();
                    break;
                }
            }
            if (member.isEmpty()) {
                member = new JsonObject();
                member.addProperty("name", client.memberName(source.owner()));
            }
            if (chest) {
                context.item(ContainerAppearance.icon(source), 10, rowY + 4);
            } else {
                PlayerFaceExtractor.extractRenderState(context, GroupHud.skin(member), 10, rowY + 4, 16);
            }
            String label = source.label();
            String count = Long.toString(source.count());
            if (chest && !ContainerAppearance.known(source)) {
                label += " · " + Lang.t("baugruppe.material.unknown_type");
            }
            // The label is truncated to leave room for the right-aligned count on the same line.
            context.text(font, font.plainSubstrByWidth(label, w - 55 - font.width(count)), 32, rowY, UiKit.INK, false);
            context.text(font, count, w - 14 - font.width(count), rowY, UiKit.INK, false);
            String location = chest ? source.pos().x() + " / " + source.pos().y() + " / " + source.pos().z() : Lang.t("baugruppe.text.inventory_d60290");
            context.text(font, font.plainSubstrByWidth(location, w - 45), 32, rowY + 12, UiKit.ACCENT_TEXT, false);
            PlayerFaceExtractor.extractRenderState(context, GroupHud.skin(member), 32, rowY + 25, 9);
            // The age is clamped at zero so an observation time ahead of the local clock never
            // shows as negative.
            String seen = Lang.t("baugruppe.material.seen_by", client.memberName(source.owner()), BaugruppeScreen.age(Math.max(0L, System.currentTimeMillis() - source.observedAt())));
            if (!source.available()) {
                seen += Lang.t("baugruppe.text.offline_bcc601");
            }
            context.text(font, font.plainSubstrByWidth(seen, w - 65), 46, rowY + 25, UiKit.MUTED, false);
            // Dividers are drawn only between visible rows, not after the last one.
            if (index + 1 < Math.min(sources.size(), offset + capacity)) {
                context.fill(10, rowY + 40, w - 10, rowY + 41, 0x603D3548);
            }
        }
        // When rows overflow, the footer shows the visible range, for example "3–8 of 10".
        // Otherwise it shows the last-seen notice.
        String summary = sources.size() > capacity
                ? Lang.t("baugruppe.material.source_scroll", offset + 1, Math.min(sources.size(), offset + capacity), sources.size())
                : Lang.t("baugruppe.storage.last_seen_notice");
        context.text(font, font.plainSubstrByWidth(summary, w - 24), 10, h - 12, UiKit.MUTED, false);
        if (sources.size() > capacity) {
            // The track runs from y 50 to h - 16 and the thumb is sized in proportion to the
            // visible share, at least 12 units. Example: 10 sources, capacity 6, so h = 320, track
            // = 254, thumb = 152. At offset 2 of 4, thumbY = 50 + 102 * 2 / 4 = 101. The divisor
            // is positive inside this branch.
            int track = h - 66;
            int thumb = Math.max(12, track * capacity / sources.size());
            int thumbY = 50 + (track - thumb) * offset / (sources.size() - capacity);
            UiKit.round(context, w - 6, 50, w - 3, h - 16, 0x504E415E, 1);
            UiKit.round(context, w - 6, thumbY, w - 3, thumbY + thumb, 0xFFD2BFEC, 1);
        }
        context.pose().popMatrix();
    }
}
