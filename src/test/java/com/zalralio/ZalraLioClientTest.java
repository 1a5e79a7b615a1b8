package com.zalralio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalralio.config.ZalraLioConfig;
import com.zalralio.mixin.GameRendererAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_638;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The mod as the stand-in start loads it, driven by typed lines and client ticks. */
class ZalraLioClientTest {
	private static final String PREFIX = "[AFKZ Motion Blur] ";
	private static final String CONFLICT = PREFIX + "Disabled because a shader pipeline mod is loaded.";
	private static final class_2960 RESET = class_2960.method_60655("zalralio", "afkz_motion_blur_reset");
	/**
	 * This is the loader stub's live set, so adding or removing an id here changes what
	 * isModLoaded answers for the mod from then on.
	 */
	private static final Set<String> mods = FabricLoaderImpl.INSTANCE.mods;

	@TempDir
	static Path gameDir;
	/**
	 * Captured right after boot, before join() overwrites the file, so it holds what the mod's
	 * first load wrote.
	 */
	static List<String> fileAtBoot;
	/**
	 * The original lookup, kept so join() can undo a test that swaps in its own.
	 */
	static class_3300 resources;

	@BeforeAll
	static void boot() throws Exception {
		// Set before boot because the mod loads and writes its config while its entrypoint runs,
		// and the loader stub places config/ under game.dir.
		System.setProperty("game.dir", gameDir.toString());
		Main.boot();
		fileAtBoot = file();
		resources = Main.CLIENT.resources;
	}

	/** Each test begins in a new world, with no shader mod, the default settings and their preset on. */
	@BeforeEach
	void join() throws IOException {
		mods.removeAll(List.of("iris", "oculus", "optifine"));
		System.clearProperty("iris.shaderPack");
		// Undoes what aMissingPresetOrARejectedEffectWarnsAndClearsOurEffect sets, so a rejecting
		// renderer or a fake lookup cannot leak into later tests.
		Main.CLIENT.field_1773.rejecting = false;
		Main.CLIENT.resources = resources;
		Files.writeString(config(), "strength=10\n");
		// Joining makes a fresh player, with empty chat, and a fresh dispatcher. The reload then
		// applies the file, and its three ticks carry the effect through both reset steps to
		// preset 10.
		Main.line("join");
		Main.line("/afkzmb reload");
		chat().clear();
	}

	@Test
	void loadWritesMissingDefaultsAndRegistersCommandsTickHandlerAndMixin() throws IOException {
		// The temporary folder held no config at boot, so these lines show the defaults the load
		// wrote out.
		assertTrue(fileAtBoot.containsAll(List.of("enabled=true", "defaultEnabled=true", "strength=10")));
		assertTrue(read("zalralio.mixins.json").contains("\"GameRendererAccessor\""));
		assertEquals(preset(10), effect());
	}

	@Test
	void configLoadFallsBackClampsAndWritesTheFileBackNormalised(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("settings.properties");
		Files.writeString(file, "enabled=\ndefaultEnabled=false\nstrength=25\n");
		// The strength of 25 comes back clamped to 10.
		assertEquals(new ZalraLioConfig(false, false, 10), ZalraLioConfig.load(file, 5, true, LoggerFactory.getLogger("test")));
		// The clamped value is written back to the file, not the 25 that was read.
		assertTrue(Files.readAllLines(file).containsAll(List.of("enabled=false", "strength=10")));
		Files.writeString(file, "enabled=yes\nstrength=many\n");
		// A strength that is not a number comes back as 5, the value passed as the second
		// argument, and a missing defaultEnabled comes back true.
		assertEquals(new ZalraLioConfig(false, true, 5), ZalraLioConfig.load(file, 5, true, LoggerFactory.getLogger("test")));
	}

	@Test
	void statusReportsTheSettings() {
		Main.line("/afkzmb");
		assertEquals(List.of(PREFIX + "Enabled=true, strength=10/10 (1=low, 10=high)"), chat());
	}

	@Test
	void onOffAndToggleSaveEnabledAndSwitchTheEffect() throws IOException {
		Main.line("/afkzmb off");
		assertNull(effect());
		assertTrue(file().contains("enabled=false"));
		// Run without ticks, so the effect seen is the first reset step, not yet the preset.
		Main.command("afkzmb toggle");
		assertEquals(RESET, effect());
		Main.line("/afkzmb on");
		assertEquals(preset(10), effect());
		assertTrue(file().contains("enabled=true"));
		// Toggle also reports "enabled", so the message appears twice.
		assertEquals(List.of(PREFIX + "Motion blur disabled.", PREFIX + "Motion blur enabled.", PREFIX + "Motion blur enabled."), chat());
	}

	@Test
	void strengthIsSavedAndTwoResetStepsLeadToItsPreset() throws IOException {
		Main.command("afkzmb strength 4");
		// The command alone applies the reset effect.
		assertEquals(RESET, effect());
		Main.tick();
		// After one tick the effect is still the reset, the second of the two steps.
		assertEquals(RESET, effect());
		Main.tick();
		// Only the second tick reaches preset 4.
		assertEquals(preset(4), effect());
		assertTrue(file().contains("strength=4"));
		assertEquals(List.of(PREFIX + "Strength set to 4/10 (1=low, 10=high)."), chat());
	}

	@Test
	void refusedCommandsChangeNothing() throws IOException {
		List<String> file = file();
		// 0 and 11 fall outside 1 to 10, "high" is not a number, and "default" lacks its on/off
		// word. Each is refused with one chat line, hence four lines.
		for (String command : List.of("strength 0", "strength 11", "strength high", "default")) {
			Main.line("/afkzmb " + command);
		}
		assertEquals(file, file());
		assertEquals(preset(10), effect());
		assertEquals(4, chat().size());
	}

	@Test
	void defaultChangesOnlyTheStoredDefault() throws IOException {
		Main.line("/afkzmb default off");
		assertTrue(file().contains("defaultEnabled=false"));
		assertTrue(file().contains("enabled=true"));
		assertEquals(preset(10), effect());
		assertEquals(List.of(PREFIX + "Default-on behavior is now disabled."), chat());
	}

	@Test
	void reloadAppliesTheFileAsEditedByHand() throws IOException {
		Files.writeString(config(), "strength=3\n");
		Main.line("/afkzmb reload");
		assertEquals(preset(3), effect());
		assertTrue(file().contains("enabled=true"));
		assertEquals(List.of(PREFIX + "Reloaded config from disk."), chat());
	}

	@Test
	void tickHandlerKeepsThePresetInWorldsAndClearsOnlyOursInMenus() {
		class_2960 other = class_2960.method_60655("other", "blur");
		// Plants another effect through the accessor, as some other source in the game would.
		setEffect(other);
		Main.tick();
		// In a world, one tick replaces any effect with our reset step.
		assertEquals(RESET, effect());
		Main.line("");
		assertEquals(preset(10), effect());
		// A new world object starts the two reset steps over, even though the previous one was
		// already at its preset.
		Main.CLIENT.field_1687 = new class_638();
		Main.tick();
		assertEquals(RESET, effect());
		Main.line("leave");
		// With no world the mod clears its own effect.
		assertNull(effect());
		setEffect(other);
		Main.tick();
		// A foreign effect in a menu is left in place.
		assertEquals(other, effect());
	}

	@Test
	void shaderModsRemoveTheEffectAndWarnOncePerChangeIrisOnlyWithAPackAndNeverWhenDisabled() {
		mods.add("iris");
		Main.tick();
		// Iris is loaded but no shader pack is in use, so the effect stays.
		assertEquals(preset(10), effect());
		System.setProperty("iris.shaderPack", "true");
		Main.line("");
		assertNull(effect());
		mods.remove("iris");
		Main.line("");
		// Removing the conflict brings the preset back on the next ticks.
		assertEquals(preset(10), effect());
		mods.add("oculus");
		Main.line("");
		assertNull(effect());
		Main.line("/afkzmb off");
		// A single warning per change into conflict. Turning the mod off while Oculus is loaded
		// adds no further warning.
		assertEquals(List.of(CONFLICT, CONFLICT, PREFIX + "Motion blur disabled."), chat());
	}

	@Test
	void aMissingPresetOrARejectedEffectWarnsAndClearsOurEffect() throws IOException {
		// Makes only the strength-3 preset look missing, and passes every other id to the saved
		// lookup.
		Main.CLIENT.resources = id -> id.method_12832().endsWith("_3.json") ? Optional.empty() : resources.method_14486(id);
		Main.line("/afkzmb strength 3");
		assertNull(effect());
		assertTrue(chat().get(0).startsWith(PREFIX + "Disabled because the selected AFKZ post-effect resource is missing."));
		Main.command("afkzmb strength 5");
		// From here the stub renderer throws on every post effect it is given.
		Main.CLIENT.field_1773.rejecting = true;
		Main.line("");
		assertNull(effect());
		// The rejection clears the effect but leaves the saved strength untouched.
		assertTrue(file().contains("strength=5"));
		assertEquals(4, chat().size());
		// The fourth line follows the lines written by the two strength commands.
		assertTrue(chat().get(3).startsWith(PREFIX + "Disabled because Minecraft rejected the AFKZ post effect."));
	}

	@Test
	void everyPresetAppliesAndItsPassesUseDeclaredTargetsAndOurProgramsSamplers() throws IOException {
		for (int strength = 1; strength <= 10; strength++) {
			Main.line("/afkzmb strength " + strength);
			assertEquals(preset(strength), effect());
		}
		assertTrue(chat().stream().allMatch(line -> line.startsWith(PREFIX + "Strength set to")));
		String program = read("assets/zalralio/shaders/post/afkz_motion_blur.json") + read("assets/zalralio/shaders/post/afkz_motion_blur.fsh");
		for (int strength = 0; strength <= 10; strength++) {
			class_2960 id = strength == 0 ? RESET : preset(strength);
			JsonObject effect = JsonParser.parseString(read("assets/zalralio/post_effect/" + id.method_12832() + ".json")).getAsJsonObject();
			// Besides its own declared targets, a pass may read or write the game's main target.
			Set<String> targets = new HashSet<>(effect.getAsJsonObject("targets").keySet());
			targets.add("minecraft:main");
			for (JsonElement element : effect.getAsJsonArray("passes")) {
				JsonObject pass = element.getAsJsonObject();
				// Passes using the vanilla blit program skip the sampler check, since their
				// samplers belong to the game's program.
				boolean vanilla = pass.get("program").getAsString().equals("minecraft:post/blit");
				assertTrue(vanilla || pass.get("program").getAsString().equals("zalralio:post/afkz_motion_blur"));
				assertTrue(targets.contains(pass.get("output").getAsString()));
				for (JsonElement input : pass.getAsJsonArray("inputs")) {
					assertTrue(targets.contains(input.getAsJsonObject().get("target").getAsString()));
					// Each sampler name must appear, followed by "Sampler", in the text of our
					// program's JSON or fragment shader.
					assertTrue(vanilla || program.contains(input.getAsJsonObject().get("sampler_name").getAsString() + "Sampler"));
				}
			}
		}
	}

	private static void setEffect(class_2960 id) {
		((GameRendererAccessor) Main.CLIENT.field_1773).zalralio$setPostProcessor(id);
	}

	private static class_2960 preset(int strength) {
		return class_2960.method_60655("zalralio", "afkz_motion_blur_v3_" + strength);
	}

	private static class_2960 effect() {
		// Null when no post effect is active.
		return Main.CLIENT.field_1773.method_62906();
	}

	private static List<String> chat() {
		return Main.CLIENT.field_1724.chat;
	}

	private static Path config() {
		return gameDir.resolve("config/afkz-motion-blur.properties");
	}

	private static List<String> file() throws IOException {
		return Files.readAllLines(config());
	}

	private static String read(String resource) throws IOException {
		// A resource that is not on the classpath makes getResourceAsStream return null, which
		// fails the test with a NullPointerException.
		return new String(ZalraLioClientTest.class.getClassLoader().getResourceAsStream(resource).readAllBytes());
	}
}
