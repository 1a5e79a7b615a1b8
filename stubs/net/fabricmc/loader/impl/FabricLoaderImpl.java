/*
 * Stand-in for Fabric Loader's own loader: config/ lies in the game folder that the setting
 * game.dir names (target/run by default), and the mods loaded are the ids the start hands in.
 */
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

	public final Set<String> mods = new HashSet<>();

	@Override
	public Path getConfigDir() {
		return Path.of(System.getProperty("game.dir", "target/run"), "config");
	}

	@Override
	public boolean isModLoaded(String id) {
		return mods.contains(id);
	}
}
