// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not served by any registry).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Collects one frame of GUI drawing: every fill, text, item, texture and face is recorded with its
 * position in GUI pixels after the pose is applied, so the frame can be dumped as text or drawn as
 * an image. Later strata are drawn above earlier ones; the tooltip above everything.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<Op> ops = new ArrayList<>();
    private final List<DrawnWidget> widgets = new ArrayList<>();
    private int stratum;
    private String layer = "hud";
    private List<Component> tooltip;
    private int tooltipX;
    private int tooltipY;

    /** One recorded drawing operation, in GUI pixels. */
    public sealed interface Op permits Fill, Text, Item, Blit, Face {
        int stratum();
    }

    public record Fill(float x0, float y0, float x1, float y1, int color, int stratum) implements Op {
    }

    /**
     * A line of text at its top-left corner; scale is the pose's scale (1 is 6 px per character);
     * layer says what drew it ("hud", "screen", "tooltip").
     */
    public record Text(String text, float x, float y, float scale, int color, boolean shadow, int stratum, String layer) implements Op {
    }

    public record Item(String item, int count, float x, float y, float size, int stratum) implements Op {
    }

    /** A texture drawn into a rectangle; missing means no such texture exists. */
    public record Blit(Identifier texture, boolean missing, float x0, float y0, float x1, float y1, int stratum) implements Op {
    }

    public record Face(Identifier skin, float x, float y, float size, int stratum) implements Op {
    }

    /** A widget as it was drawn this frame, with its rectangle in GUI pixels. */
    public record DrawnWidget(AbstractWidget widget, float x0, float y0, float x1, float y1) {
    }

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Names what draws next ("hud", "screen"), for the text dump. */
    public void setLayer(String layer) {
        this.layer = layer;
    }

    /** Everything drawn after this call lies above what was drawn before. */
    public void nextStratum() {
        stratum++;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    private float scale() {
        return (float) Math.hypot(pose.m00(), pose.m01());
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        if ((color >>> 24) == 0) return;
        Vector2f a = at(Math.min(x0, x1), Math.min(y0, y1));
        Vector2f b = at(Math.max(x0, x1), Math.max(y0, y1));
        if (a.x == b.x || a.y == b.y) return;
        ops.add(new Fill(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), color, stratum));
    }

    /** A one-pixel frame inside the rectangle x, y, width, height. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
        Vector2f p = at(x, y);
        ops.add(new Text(text, p.x, p.y, scale(), color, shadow, stratum, layer));
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Draws the part u0..u1, v0..v1 (fractions) of a texture into x0, y0 .. x1, y1. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        Vector2f a = at(x0, y0);
        Vector2f b = at(x1, y1);
        ops.add(new Blit(texture, !textureExists(texture), Math.min(a.x, b.x), Math.min(a.y, b.y),
                Math.max(a.x, b.x), Math.max(a.y, b.y), stratum));
    }

    /** Whether assets/<namespace>/<path> is among the loaded resources. */
    public static boolean textureExists(Identifier texture) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = GuiGraphicsExtractor.class.getClassLoader();
        return loader.getResource("assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
    }

    /** A 16x16 item icon at x, y. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        Vector2f p = at(x, y);
        ops.add(new Item(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), p.x, p.y, 16 * scale(), stratum));
    }

    /** A player's face from their skin, size by size at x, y. */
    public void face(PlayerSkin skin, int x, int y, int size) {
        Vector2f p = at(x, y);
        ops.add(new Face(skin.texture(), p.x, p.y, size * scale(), stratum));
    }

    /** Shows the lines as a tooltip near x, y (GUI pixels, the pose is not applied) above this frame. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = List.copyOf(lines);
        tooltipX = x;
        tooltipY = y;
    }

    /** Records that a widget was drawn here, with its bounds under the current pose. */
    public void widgetDrawn(AbstractWidget widget) {
        Vector2f a = at(widget.getX(), widget.getY());
        Vector2f b = at(widget.getX() + widget.getWidth(), widget.getY() + widget.getHeight());
        widgets.add(new DrawnWidget(widget, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)));
    }

    /** Ends the frame: draws the tooltip, if one was set, above everything else. */
    public void finish(Font font) {
        if (tooltip == null || tooltip.isEmpty()) return;
        List<String> lines = tooltip.stream().map(Component::getString).toList();
        tooltip = null;
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        int height = lines.size() * 10 - 1;
        int x = tooltipX + 12;
        int y = tooltipY - 12;
        if (x + width + 4 > guiWidth) x = Math.max(4, tooltipX - 16 - width);
        y = Math.clamp(y, 4, Math.max(4, guiHeight - height - 4));
        pose.clear();
        stratum = Integer.MAX_VALUE;
        layer = "tooltip";
        fill(x - 3, y - 3, x + width + 3, y + height + 3, 0xF0100010);
        outline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
    }

    /** The recorded operations, lowest stratum first, in drawing order within a stratum. */
    public List<Op> ops() {
        List<Op> sorted = new ArrayList<>(ops);
        sorted.sort(Comparator.comparingInt(Op::stratum));
        return sorted;
    }

    public List<DrawnWidget> widgets() {
        return List.copyOf(widgets);
    }
}
