/*
 * Stand-in for the game's start under Fabric (the game is not rebuilt): it runs each client
 * entrypoint named in a fabric.mod.json, then plays the lines on standard input (see README).
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class Main {
	public static final class_310 CLIENT = new class_310();
	/** Enough for the mod's two reset steps and then its preset. */
	private static final int TICKS_PER_LINE = 3;
	private static CommandDispatcher<FabricClientCommandSource> commands;

	public static void main(String[] args) throws Exception {
		boot();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null; ) {
			System.out.println("> " + line);
			line(line.trim());
		}
	}

	public static void boot() throws IOException, ReflectiveOperationException {
		FabricLoaderImpl.INSTANCE.mods.addAll(List.of(System.getProperty("game.mods", "").split(",")));
		for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
				FabricLoaderImpl.INSTANCE.mods.add(mod.get("id").getAsString());
				// Each entry is read as a plain class name and built through its no-argument
				// constructor. Fabric Loader also accepts entry objects that name a language
				// adapter.
				for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
					((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
				}
			}
		}
	}

	public static void line(String line) {
		class_2960 before = CLIENT.field_1773.method_62906();
		if (line.equals("join")) {
			// A new world and player; Fabric API hands its command callback a fresh dispatcher.
			CLIENT.field_1687 = new class_638();
			CLIENT.field_1724 = new class_746();
			commands = new CommandDispatcher<>();
			// Null goes where Fabric API passes the registry access.
			ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
		} else if (line.equals("leave")) {
			CLIENT.field_1687 = null;
			CLIENT.field_1724 = null;
		} else if (line.startsWith("/") && CLIENT.field_1724 != null) {
			command(line.substring(1));
		}
		showEffect(before);
		for (int tick = 0; tick < TICKS_PER_LINE; tick++) {
			tick();
		}
	}

	/** Runs a client command; a refused one shows its error in chat. */
	public static void command(String command) {
		try {
			commands.execute(command, () -> CLIENT);
		} catch (CommandSyntaxException exception) {
			CLIENT.field_1724.method_7353(class_2561.method_43470(exception.getMessage()), false);
		}
	}

	public static void tick() {
		class_2960 before = CLIENT.field_1773.method_62906();
		// Ticks run only when a line or test asks for them, not on the game's steady clock.
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
		showEffect(before);
	}

	private static void showEffect(class_2960 before) {
		class_2960 now = CLIENT.field_1773.method_62906();
		if (!Objects.equals(before, now)) {
			System.out.println("[post effect] " + (now == null ? "none" : now));
		}
	}
}
