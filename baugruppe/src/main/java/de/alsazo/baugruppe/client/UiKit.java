/*
 * Holds the menu palette, two drawing helpers and FlatButton, which repaints itself every frame
 * from its fixed style, icon, badge and on flag. Each repaint reads the button's hover or focus
 * state into its own eased amount, hands that amount with a base and a hover colour to Shapes.mix,
 * then draws a surface, optional UiIcons glyph, width-clipped label and badge for the chosen
 * style.
 */
package de.alsazo.baugruppe.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Shared primitives for the polished menu surfaces. */
final class UiKit {
	/**
	 * Colours are ARGB ints with alpha in the top byte, so 0xFF entries are opaque while PANEL,
	 * SURFACE, LINE and TRACK let what is below show through.
	 */
	static final int INK = 0xFFEDEDF2;
	static final int MUTED = 0xFFA5A3AE;
	static final int DISABLED = 0xFF5C5C6A;
	static final int ACCENT = 0xFF8B5CF6;
	static final int ACCENT_HOVER = 0xFFA07CF8;
	static final int ACCENT_TEXT = 0xFFC9B3FF;
	static final int GREEN = 0xFF4ADE80;
	static final int WARN = 0xFFFCA5A5;
	static final int PANEL = 0xF00B0B0E;
	static final int SURFACE = 0xD019191E;
	static final int SURFACE_HOVER = 0xF02A292F;
	static final int LINE = 0x6045434C;
	static final int TRACK = 0x26FFFFFF;

	private UiKit() {
	}

	/**
	 * Delegates unchanged to Shapes.round so callers in this package can stay on UiKit.
	 */
	static void round(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int fill, int radius) {
		Shapes.round(graphics, x0, y0, x1, y1, fill, radius);
	}

	/**
	 * Uses the client font and passes false, so the text is drawn without a shadow.
	 */
	static void text(GuiGraphicsExtractor graphics, String text, int x, int y, int color) {
		graphics.text(Minecraft.getInstance().font, text, x, y, color, false);
	}

	/** Flat button with an eased hover and several styles. */
	static final class FlatButton extends Button {
		enum Style { SECONDARY, PRIMARY, NAV, TOGGLE, GHOST, ROW, ICON }

		/**
		 * One HoverEase per button, so each button's hover fade is tracked on its own.
		 */
		private final HoverEase easing = new HoverEase();
		private final Style style;
		private final UiIcons.Icon icon;
		/**
		 * NAV and ROW call badge.isEmpty(), so for those styles the badge must be a string, empty
		 * when there is none.
		 */
		private final String badge;
		private final boolean on;

		FlatButton(
				int x, int y, int width, int height, String label, Runnable press,
				Style style, UiIcons.Icon icon, String badge, boolean on) {
			// Button's press callback ignores the button argument and just runs the given
			// Runnable.
			super(x, y, width, height, Component.literal(label), button -> press.run(), DEFAULT_NARRATION);
			this.style = style;
			this.icon = icon;
			this.badge = badge;
			this.on = on;
		}

		@Override
		protected void extractContents(
				GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			Font font = Minecraft.getInstance().font;
			int x = getX();
			int y = getY();
			int w = getWidth();
			int h = getHeight();
			// Centres an 8px text line vertically: a 20px-high button gives textY = y + 6.
			int textY = y + (h - 8) / 2;
			// Inactive buttons never count as hovered, so their ease is always asked for the
			// resting state.
			boolean hovered = active && isHoveredOrFocused();
			String message = getMessage().getString();
			double ease = easing.amount(hovered);

			// The dark card surface shared by SECONDARY/TOGGLE/ROW/ICON, dimmed when inactive.
			int fill = Shapes.mix(!active ? 0x90151518 : 0xE01E1D22, 0xF0323039, ease);
			int edge = Shapes.mix(!active ? 0x90101013 : 0xE0141418, 0xF0212027, ease);
			int glow = Shapes.mix(!active ? 0x4035333B : 0x70504B59, 0xC08B809F, ease);

			switch (style) {
				case PRIMARY -> {
					Shapes.surface(graphics, x, y, x + w, y + h,
							Shapes.mix(!active ? 0x80513B70 : 0xF08255C9, 0xFF9568DE, ease),
							Shapes.mix(!active ? 0x80382C4B : 0xF05C3D92, 0xFF7252AE, ease),
							!active ? 0x50584A69 : 0xB0AE8FD7, 4, true);
					centered(graphics, font, message, x, w, textY, active ? 0xFFFFFFFF : 0xFFBDB4D6);
				}
				case NAV -> {
					// NAV sits on the bare panel with an accent pill when active or hovered.
					if (on || ease > 0.01) {
						Shapes.surface(graphics, x, y, x + w, y + h,
								on ? 0xF02C2636 : Shapes.mix(0x001E1D22, 0xD029272F, ease),
								on ? 0xF01E1C25 : Shapes.mix(0x00141418, 0xD01C1B21, ease),
								on ? 0x80705B8C : Shapes.mix(0x00504B59, 0x60504B59, ease), 5, false);
					}
					if (on) {
						graphics.fill(x, y + 4, x + 2, y + h - 4, ACCENT);
					}
					int textX = x + 9;
					if (icon != null) {
						UiIcons.draw(graphics, icon, x + 7, y + (h - 16) / 2, 16);
						textX = x + 31;
					}
					// With no badge only 4px of end padding is kept; otherwise the badge width
					// plus 8. Example: w 120 with an icon (textX = x + 31) and a 12px badge leaves
					// 120 - 31 - 20 = 69px for the label.
					int tagWidth = badge.isEmpty() ? 4 : font.width(badge) + 8;
					String shown = font.plainSubstrByWidth(message, Math.max(1, w - (textX - x) - tagWidth));
					graphics.text(font, shown, textX, textY, on ? INK : 0xFFB8B8C6, false);
					if (!badge.isEmpty()) {
						graphics.text(font, badge, textX + font.width(shown) + 4, textY, MUTED, false);
					}
				}
				case TOGGLE -> {
					Shapes.surface(graphics, x, y, x + w, y + h, fill, edge, glow, 4, false);
					int trackW = 26;
					// The 26px track sits 6px from the right edge: for w 100 it starts at x + 68,
					// and the label gets 68 - 12 = 56px.
					int trackX = x + w - trackW - 6;
					String shown = font.plainSubstrByWidth(message, Math.max(1, trackX - x - 12));
					graphics.text(font, shown, x + 8, textY, active ? INK : DISABLED, false);
					// Switch track with the on/off label centred in it.
					UiKit.round(graphics, trackX, y + (h - 12) / 2, trackX + trackW, y + (h - 12) / 2 + 12,
							on ? ACCENT : 0x33FFFFFF, 6);
					centered(graphics, font, on ? Lang.t("baugruppe.text.on_5ac4d5") : Lang.t("baugruppe.text.off_537ae3"), trackX, trackW,
							y + (h - 12) / 2 + 2, on ? 0xFFFFFFFF : MUTED);
				}
				case GHOST -> {
					if (ease > 0.01) {
						int ghostFill = Shapes.mix(0x001E1D22, 0xC0323039, ease);
						UiKit.round(graphics, x, y, x + w, y + h, ghostFill, 4);
					}
					centered(graphics, font, message, x, w, textY, !active ? DISABLED : hovered ? INK : MUTED);
				}
				case ROW -> {
					// An ellipsised title with an optional trailing badge.
					Shapes.surface(graphics, x, y, x + w, y + h, on ? 0xE02B2636 : fill,
							on ? 0xE01D1B26 : edge, on ? 0xA06F598F : glow, 4, false);
					if (on) {
						graphics.fill(x + 1, y + 6, x + 3, y + h - 6, ACCENT);
					}
					// Reserves badge width plus 14px; for w 150 and a 10px badge the title may use
					// 150 - 24 - 18 = 108px.
					int tagWidth = badge.isEmpty() ? 0 : font.width(badge) + 14;
					String shown = font.plainSubstrByWidth(message, Math.max(1, w - tagWidth - 18));
					graphics.text(font, shown, x + 9, textY, active ? INK : DISABLED, false);
					if (!badge.isEmpty()) {
						graphics.text(font, badge, x + w - font.width(badge) - 9, textY,
								on ? ACCENT_TEXT : MUTED, false);
					}
				}
				case ICON -> {
					// A single centred glyph; the message is not drawn.
					Shapes.surface(graphics, x, y, x + w, y + h, fill, edge, glow, 4, false);
					if (icon != null) {
						// Centres a 14px glyph: a 20px-wide button puts it at x + 3.
						UiIcons.draw(graphics, icon, x + (w - 14) / 2, y + (h - 14) / 2, 14);
					}
				}
				default -> {
					Shapes.surface(graphics, x, y, x + w, y + h, fill, edge, glow, 4, false);
					centered(graphics, font, message, x, w, textY, active ? INK : DISABLED);
				}
			}
		}

		private static void centered(
				GuiGraphicsExtractor graphics, Font font, String text, int x, int width, int y, int color) {
			// Keeps 4px clear on each side, and Math.max stops the clip width from going below 1
			// on very narrow buttons.
			String shown = font.plainSubstrByWidth(text, Math.max(1, width - 8));
			graphics.text(font, shown, x + (width - font.width(shown)) / 2, y, color, false);
		}
	}
}
