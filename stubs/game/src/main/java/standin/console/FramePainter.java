// Stand-in game's frame painter: draws the last frame's HUD and screen (and world gizmos) with Java2D.
package standin.console;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Paints a frame in physical pixels: a plain backdrop for the world with its gizmos projected onto
 * it, then every recorded GUI operation in order. Texts use a fixed-width font, items are small
 * coloured squares, a missing texture is a magenta and black checkerboard.
 */
final class FramePainter {
    private static final Map<Identifier, BufferedImage> TEXTURES = new HashMap<>();

    private FramePainter() {
    }

    static void write(Minecraft minecraft, Path file) {
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        int scale = minecraft.getWindow().getGuiScale();
        BufferedImage image = new BufferedImage(frame.guiWidth() * scale, frame.guiHeight() * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF3E5C7A, true));
        // The world is not rendered: a flat colour stands where Minecraft draws terrain and
        // entities, so only gizmos and the GUI show over it.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        paintGizmos(g, minecraft, image.getWidth(), image.getHeight());
        for (GuiGraphicsExtractor.Op op : frame.ops()) paint(g, op, scale);
        g.dispose();
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void paint(Graphics2D g, GuiGraphicsExtractor.Op op, int s) {
        switch (op) {
            case GuiGraphicsExtractor.Fill f -> {
                g.setColor(new Color(f.color(), true));
                g.fill(new Rectangle2D.Float(f.x0() * s, f.y0() * s, (f.x1() - f.x0()) * s, (f.y1() - f.y0()) * s));
            }
            case GuiGraphicsExtractor.Text t -> {
                if (t.shadow()) text(g, t.text(), (t.x() + t.scale()) * s, (t.y() + t.scale()) * s, t.scale() * s, shadow(t.color()));
                text(g, t.text(), t.x() * s, t.y() * s, t.scale() * s, t.color());
            }
            case GuiGraphicsExtractor.Item i -> {
                float inset = i.size() / 8f;
                // An item becomes a square tinted by its hash code, where Minecraft draws the
                // item's model or sprite.
                g.setColor(new Color(0xFF000000 | Color.HSBtoRGB((i.item().hashCode() & 0xFFFF) / 65536f, 0.55f, 0.85f), true));
                g.fill(new Rectangle2D.Float((i.x() + inset) * s, (i.y() + inset) * s, (i.size() - 2 * inset) * s, (i.size() - 2 * inset) * s));
                if (i.count() > 1) {
                    String count = String.valueOf(i.count());
                    float unit = i.size() / 16f;
                    text(g, count, (i.x() + i.size() + unit - count.length() * 6 * unit) * s, (i.y() + 9 * unit) * s, unit * s, 0xFFFFFFFF);
                }
            }
            case GuiGraphicsExtractor.Blit b -> {
                float x = b.x0() * s;
                float y = b.y0() * s;
                float w = (b.x1() - b.x0()) * s;
                float h = (b.y1() - b.y0()) * s;
                BufferedImage texture = b.missing() ? null : texture(b.texture());
                if (texture != null) {
                    g.drawImage(texture, Math.round(x), Math.round(y), Math.round(w), Math.round(h), null);
                } else {
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            g.setColor((row + col) % 2 == 0 ? new Color(0xFFF800F8, true) : Color.BLACK);
                            g.fill(new Rectangle2D.Float(x + col * w / 2, y + row * h / 2, w / 2, h / 2));
                        }
                    }
                }
            }
            case GuiGraphicsExtractor.Face f -> {
                // The face is built from fixed colours, with only the hair band's hue taken from
                // the skin's hash. Minecraft draws the face from the skin texture itself.
                int hue = f.skin().hashCode();
                g.setColor(new Color(0xFFC89A78, true));
                g.fill(new Rectangle2D.Float(f.x() * s, f.y() * s, f.size() * s, f.size() * s));
                g.setColor(new Color(0xFF000000 | Color.HSBtoRGB((hue & 0xFF) / 256f, 0.6f, 0.35f), true));
                g.fill(new Rectangle2D.Float(f.x() * s, f.y() * s, f.size() * s, f.size() * s / 4));
                g.setColor(new Color(0xFF2B2B6B, true));
                g.fill(new Rectangle2D.Float((f.x() + f.size() / 4) * s, (f.y() + f.size() / 2) * s, f.size() * s / 8, f.size() * s / 8));
                g.fill(new Rectangle2D.Float((f.x() + f.size() * 5 / 8) * s, (f.y() + f.size() / 2) * s, f.size() * s / 8, f.size() * s / 8));
            }
        }
    }

    private static int shadow(int color) {
        return (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
    }

    /** Draws text with its top-left at x, y; unit is physical pixels per GUI pixel (6 units per character). */
    private static void text(Graphics2D g, String text, float x, float y, float unit, int color) {
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Glyphs come from the platform's monospaced font with a fixed advance of 6 units per
            // code point, not from Minecraft's own font, so text widths need not match the game's.
            g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(1, Math.round(9.5f * unit))));
            g.setColor(new Color(color, true));
            int i = 0;
            for (int offset = 0; offset < text.length(); i++) {
                int codePoint = text.codePointAt(offset);
                g.drawString(Character.toString(codePoint), x + i * 6 * unit, y + 7 * unit);
                offset += Character.charCount(codePoint);
            }
        } catch (RuntimeException | Error noFonts) {
            // Without fonts a text becomes a bar of its width.
            g.setColor(new Color(color, true));
            g.fill(new Rectangle2D.Float(x, y + unit, text.length() * 6 * unit, 6 * unit));
        }
    }

    private static BufferedImage texture(Identifier id) {
        synchronized (TEXTURES) {
            if (TEXTURES.containsKey(id)) return TEXTURES.get(id);
            BufferedImage image = null;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FramePainter.class.getClassLoader();
            // Textures are read straight from assets/<namespace>/<path> on the class path, and a
            // miss is cached as null for good. Minecraft goes through its resource manager, so
            // resource packs count there but not here.
            try (InputStream in = loader.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
                if (in != null) image = ImageIO.read(in);
            } catch (IOException unreadable) {
                image = null;
            }
            TEXTURES.put(id, image);
            return image;
        }
    }

    // ---- world gizmos, projected through the camera

    private static void paintGizmos(Graphics2D g, Minecraft minecraft, int width, int height) {
        if (minecraft.player == null) return;
        Camera camera = minecraft.gameRenderer.mainCamera();
        Matrix4f matrix = camera.getViewRotationProjectionMatrix(new Matrix4f());
        Vec3 eye = camera.position();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        List<Gizmos.Gizmo> gizmos = minecraft.levelRenderer.frameGizmos();
        for (Gizmos.Gizmo gizmo : gizmos) {
            switch (gizmo) {
                case Gizmos.Arrow a -> line(g, matrix, eye, a.from(), a.to(), a.color(), a.width(), width, height);
                case Gizmos.Cuboid c -> {
                    AABB box = c.box();
                    double[] xs = {box.minX, box.maxX};
                    double[] ys = {box.minY, box.maxY};
                    double[] zs = {box.minZ, box.maxZ};
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 2; j++) {
                            int color = c.style().strokeColor();
                            float w = c.style().strokeWidth();
                            line(g, matrix, eye, new Vec3(xs[0], ys[i], zs[j]), new Vec3(xs[1], ys[i], zs[j]), color, w, width, height);
                            line(g, matrix, eye, new Vec3(xs[i], ys[0], zs[j]), new Vec3(xs[i], ys[1], zs[j]), color, w, width, height);
                            line(g, matrix, eye, new Vec3(xs[i], ys[j], zs[0]), new Vec3(xs[i], ys[j], zs[1]), color, w, width, height);
                        }
                    }
                }
                case TextGizmo t -> {
                    float[] at = project(matrix, eye, t.pos(), width, height);
                    if (at != null) {
                        float unit = 2f;
                        float x = t.style().centered() ? at[0] - t.text().length() * 3 * unit : at[0];
                        text(g, t.text(), x, at[1] - 4 * unit, unit, t.style().color());
                    }
                }
                default -> {
                }
            }
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    private static void line(Graphics2D g, Matrix4f matrix, Vec3 eye, Vec3 a, Vec3 b, int color, float lineWidth, int width, int height) {
        float[] p = project(matrix, eye, a, width, height);
        float[] q = project(matrix, eye, b, width, height);
        if (p == null || q == null) return;
        g.setColor(new Color(color, true));
        g.setStroke(new BasicStroke(lineWidth));
        g.draw(new Line2D.Float(p[0], p[1], q[0], q[1]));
    }

    /** Image position of a world point, or null when it is behind the camera. */
    private static float[] project(Matrix4f matrix, Vec3 eye, Vec3 point, int width, int height) {
        Vector4f clip = new Vector4f((float) (point.x - eye.x), (float) (point.y - eye.y), (float) (point.z - eye.z), 1f);
        matrix.transform(clip);
        if (clip.w <= 0.01f) return null;
        return new float[] {(clip.x / clip.w + 1f) * width / 2f, (1f - clip.y / clip.w) * height / 2f};
    }
}
