package de.alsazo.baugruppe.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Compact line glyphs: one coverage-sampled rasterisation that reads the same at every size,
 * cached per glyph and scale. Stroke coordinates are defined on a 24px grid.
 */
final class UiIcons {
	enum Icon {
		BUILD, GROUP, MATERIAL, EYE, STORAGE, SETTINGS,
		PIN,
		// Member-role stamps.
		FOUNDER, ADMIN, BUILDER, MEMBER
	}

	/**
	 * Cache key for one rasterised glyph; size is the mask's edge length in screen pixels, not GUI
	 * units.
	 */
	private record Key(Icon icon, int size) {
	}

	/**
	 * Gains one entry per new icon and pixel size; entries are never removed.
	 */
	private static final Map<Key, int[]> MASKS = new HashMap<>();

	private UiIcons() {
	}

	/** The polylines of each glyph, as flat x/y pairs on the 24px grid. */
	private static double[][] paths(Icon icon) {
		return switch (icon) {
			// A cube: outline plus the edges meeting at its front corner.
			case BUILD -> new double[][] {
					{12, 2, 22, 7, 22, 17, 12, 22, 2, 17, 2, 7, 12, 2},
					{2, 7, 12, 12, 22, 7},
					{12, 12, 12, 22}};
			case GROUP -> new double[][] {
					{2, 21, 2, 18, 4, 15, 8, 15, 10, 18, 10, 21},
					{14, 21, 14, 18, 16, 15, 20, 15, 22, 18, 22, 21},
					{8, 14, 9, 11, 15, 11, 16, 14}};
			case MATERIAL -> new double[][] {
					{12, 2, 22, 7, 12, 12, 2, 7, 12, 2},
					{2, 12, 12, 17, 22, 12},
					{2, 17, 12, 22, 22, 17}};
			case EYE -> new double[][] {
					{2, 12, 6, 7, 12, 5, 18, 7, 22, 12, 18, 17, 12, 19, 6, 17, 2, 12}};
			// A box with a lid and a handle.
			case STORAGE -> new double[][] {
					{3, 9, 21, 9, 21, 21, 3, 21, 3, 9},
					{2, 3, 22, 3, 22, 9, 2, 9, 2, 3},
					{9, 13, 15, 13}};
			// Three slider tracks with their knobs.
			case SETTINGS -> new double[][] {
					{3, 5, 21, 5},
					{3, 12, 21, 12},
					{3, 19, 21, 19},
					{8, 2, 8, 8},
					{16, 9, 16, 15},
					{9, 16, 9, 22}};
			// A map pin outline.
			case PIN -> new double[][] {
					{12, 22, 5, 12, 4, 8, 6, 4, 10, 2, 14, 2, 18, 4, 20, 8, 19, 12, 12, 22}};
			// A crown: the owner.
			case FOUNDER -> new double[][] {
					{2, 6, 7, 11, 12, 3, 17, 11, 22, 6, 19, 18, 5, 18, 2, 6},
					{5, 22, 19, 22}};
			// A shield with a check: admin.
			case ADMIN -> new double[][] {
					{12, 2, 21, 6, 20, 14, 17, 19, 12, 22, 7, 19, 4, 14, 3, 6, 12, 2},
					{8, 12, 11, 15, 16, 9}};
			// A hammer: builder.
			case BUILDER -> new double[][] {
					{3, 8, 9, 2, 15, 8, 9, 14, 3, 8},
					{10, 13, 18, 21, 21, 18, 13, 10}};
			// Shoulders under a head: member.
			case MEMBER -> new double[][] {
					{4, 22, 4, 18, 7, 14, 17, 14, 20, 18, 20, 22}};
		};
	}

	/**
	 * Ring outlines as {centre x, centre y, radius} on the 24px grid; glyphs without rings get an
	 * empty array.
	 */
	private static double[][] circles(Icon icon) {
		return switch (icon) {
			case GROUP -> new double[][] {{6, 9, 3}, {18, 9, 3}, {12, 5, 3}};
			case EYE -> new double[][] {{12, 12, 3.5}};
			case PIN -> new double[][] {{12, 8, 2.5}};
			case MEMBER -> new double[][] {{12, 6, 4}};
			default -> new double[0][];
		};
	}

	/** The stamp for a member role: owner, admin, builder or anyone else. */
	static Icon role(String value) {
		// Unrecognised roles fall back to MEMBER; a null value throws NullPointerException from
		// the string switch.
		return switch (value) {
			case "owner" -> Icon.FOUNDER;
			case "admin" -> Icon.ADMIN;
			case "builder" -> Icon.BUILDER;
			default -> Icon.MEMBER;
		};
	}

	/**
	 * A grid point is inked when it lies within 0.85 units of any segment or ring, so every stroke
	 * is about 1.7 units wide.
	 */
	private static boolean covered(double px, double py, double[][] lines, double[][] circles) {
		for (double[] p : lines) {
			// Each x/y pair joins the pair before it, so a path holding a single point draws
			// nothing.
			for (int i = 2; i < p.length; i += 2) {
				double ax = p[i - 2];
				double ay = p[i - 1];
				double dx = p[i] - ax;
				double dy = p[i + 1] - ay;
				// Projection onto the segment, clamped so the nearest point stays between its
				// ends; a zero-length segment yields NaN and covers nothing.
				double t = Math.clamp(((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy), 0, 1);
				if (Math.hypot(px - ax - t * dx, py - ay - t * dy) <= 0.85) {
					return true;
				}
			}
		}
		for (double[] c : circles) {
			// Distance from the ring itself, so circles come out as outlines, not filled discs.
			if (Math.abs(Math.hypot(px - c[0], py - c[1]) - c[2]) <= 0.85) {
				return true;
			}
		}
		return false;
	}

	private static int[] mask(Key key) {
		int size = key.size;
		int[] mask = new int[size * size];
		double[][] lines = paths(key.icon);
		double[][] circles = circles(key.icon);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int hits = 0;
				// 4x4 supersampling gives 16 samples per pixel.
				for (int sy = 0; sy < 4; sy++) {
					for (int sx = 0; sx < 4; sx++) {
						// Sample centres mapped onto the 24px grid: at size 48, x 0 and sx 0 give
						// (0 + 0.125) * 24 / 48 = 0.0625.
						double px = (x + (sx + 0.5) / 4) * 24 / size;
						double py = (y + (sy + 0.5) / 4) * 24 / size;
						if (covered(px, py, lines, circles)) {
							hits++;
						}
					}
				}
				// Coverage to alpha: 16 hits give 255, 8 give 128, 0 give 0.
				mask[y * size + x] = Math.round(hits * 255f / 16f);
			}
		}
		return mask;
	}

	/** Draws the glyph into the size-by-size box at x, y. */
	static void draw(GuiGraphicsExtractor graphics, Icon icon, int x, int y, int size) {
		float gui = (float) Minecraft.getInstance().getWindow().getGuiScale();
		// Include the pose's own scale so the mask resolution matches the pixels reaching the screen.
		float poseScale = (float) Math.hypot(graphics.pose().m00(), graphics.pose().m01());
		// Never below 1, so the mask is never coarser than GUI units.
		float scale = Math.max(1.0F, gui * poseScale);
		// Pixel size of the mask: 16 at a combined scale of 3 gives 48; at least 1 keeps the mask
		// non-empty.
		int raw = Math.max(1, Math.round(size * scale));
		int rawX = Math.round(x * scale);
		int rawY = Math.round(y * scale);
		int[] mask = MASKS.computeIfAbsent(new Key(icon, raw), UiIcons::mask);
		var pose = graphics.pose();
		pose.pushMatrix();
		// Shrink so one mask pixel is one unit and raw units span size GUI units.
		pose.scale((float) size / raw, (float) size / raw);
		// Origin in the scaled pose's coordinates; each row is drawn as runs of equal alpha.
		int baseX = Math.round((float) x * raw / size);
		int baseY = Math.round((float) y * raw / size);
		for (int row = 0; row < raw; row++) {
			int col = 0;
			// Runs of equal alpha share one fill call instead of one per pixel.
			while (col < raw) {
				int alphaHere = mask[row * raw + col];
				int end = col + 1;
				while (end < raw && mask[row * raw + end] == alphaHere) {
					end++;
				}
				if (alphaHere > 0) {
					// Alpha is at most 255, so it fills exactly the top byte of a white colour.
					graphics.fill(baseX + col, baseY + row, baseX + end, baseY + row + 1,
							alphaHere << 24 | 0xFFFFFF);
				}
				col = end;
			}
		}
		// Must pair with the push above or the scale leaks into later drawing.
		pose.popMatrix();
	}
}
