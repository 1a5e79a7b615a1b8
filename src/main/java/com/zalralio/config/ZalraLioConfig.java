/*
 * Reads, normalizes and writes back three settings kept in a Java properties file. load falls back
 * to the given defaults when the file is missing or unreadable, and otherwise saves what it
 * parsed, so missing keys and out-of-range values in the file are replaced. Strength is kept
 * within 1 to 10 by load, withStrength and save.
 */
package com.zalralio.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;

public record ZalraLioConfig(boolean enabled, boolean defaultEnabled, int strength) {
	/**
	 * Both enabled and defaultEnabled take the same argument.
	 */
	public static ZalraLioConfig defaults(int defaultStrength, boolean defaultEnabled) {
		return new ZalraLioConfig(defaultEnabled, defaultEnabled, defaultStrength);
	}

	public static ZalraLioConfig load(Path configPath, int defaultStrength, boolean defaultEnabled, Logger logger) {
		ZalraLioConfig defaults = defaults(defaultStrength, defaultEnabled);
		if (!Files.exists(configPath)) {
			defaults.save(configPath, logger);
			return defaults;
		}

		Properties properties = new Properties();
		try (InputStream inputStream = Files.newInputStream(configPath)) {
			properties.load(inputStream);
		} catch (IOException exception) {
			// A failed read replaces the file with defaults rather than keeping its contents.
			logger.warn("Failed to load config from {}", configPath, exception);
			defaults.save(configPath, logger);
			return defaults;
		}

		boolean parsedDefaultEnabled = parseBoolean(properties.getProperty("defaultEnabled"), defaultEnabled);
		// For example, strength=25 becomes 10, and strength=abc takes defaultStrength before
		// clamping.
		int parsedStrength = clampStrength(parseInt(properties.getProperty("strength"), defaultStrength));
		// Falls back to the parsed defaultEnabled, not the argument, so a file holding only
		// defaultEnabled=false yields enabled false.
		boolean parsedEnabled = parseBoolean(properties.getProperty("enabled"), parsedDefaultEnabled);

		ZalraLioConfig loaded = new ZalraLioConfig(parsedEnabled, parsedDefaultEnabled, parsedStrength);
		// Writes the normalized values back, even when the file already held them.
		loaded.save(configPath, logger);
		return loaded;
	}

	public ZalraLioConfig withEnabled(boolean enabled) {
		return new ZalraLioConfig(enabled, this.defaultEnabled, this.strength);
	}

	public ZalraLioConfig withDefaultEnabled(boolean defaultEnabled) {
		return new ZalraLioConfig(this.enabled, defaultEnabled, this.strength);
	}

	public ZalraLioConfig withStrength(int strength) {
		return new ZalraLioConfig(this.enabled, this.defaultEnabled, clampStrength(strength));
	}

	public void save(Path configPath, Logger logger) {
		Properties properties = new Properties();
		properties.setProperty("enabled", Boolean.toString(this.enabled));
		properties.setProperty("defaultEnabled", Boolean.toString(this.defaultEnabled));
		properties.setProperty("strength", Integer.toString(clampStrength(this.strength)));

		try {
			Files.createDirectories(configPath.getParent());
			try (OutputStream outputStream = Files.newOutputStream(configPath)) {
				properties.store(outputStream, "AFKZ Motion Blur settings");
			}
		} catch (IOException exception) {
			logger.warn("Failed to write config to {}", configPath, exception);
		}
	}

	private static int parseInt(String value, int fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}

		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	private static boolean parseBoolean(String value, boolean fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}

		// Any non-blank text other than true in any case reads as false, so a misspelled value
		// turns the setting off instead of taking the fallback.
		return Boolean.parseBoolean(value.trim());
	}

	private static int clampStrength(int strength) {
		// For example, 0 becomes 1 and 15 becomes 10.
		return Math.max(1, Math.min(10, strength));
	}
}
