/*
 * Turns translation keys into display strings and builds exceptions whose messages are translated
 * from suppliers.
 */
package de.alsazo.baugruppe.client;

import java.io.IOException;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class Lang {
	private Lang() {
	}

	/**
	 * Resolves the key in the client's current language, with args filling its placeholders.
	 */
	public static String t(String key, Object... args) {
		return Component.translatable(key, args).getString();
	}

	public static IOException io(Supplier<String> text) {
		return io(text, null);
	}

	public static IOException io(Supplier<String> text, Throwable cause) {
		// Passes a null message to the superclass and overrides getMessage, so the text comes from
		// the supplier on every read.
		return new IOException(null, cause) {
			@Override
			public String getMessage() {
				return text.get();
			}
		};
	}

	public static IllegalArgumentException argument(Supplier<String> text) {
		return argument(text, null);
	}

	public static IllegalArgumentException argument(Supplier<String> text, Throwable cause) {
		return new IllegalArgumentException(null, cause) {
			@Override
			public String getMessage() {
				return text.get();
			}
		};
	}

	public static IllegalStateException state(Supplier<String> text) {
		return state(text, null);
	}

	public static IllegalStateException state(Supplier<String> text, Throwable cause) {
		return new IllegalStateException(null, cause) {
			@Override
			public String getMessage() {
				return text.get();
			}
		};
	}
}
