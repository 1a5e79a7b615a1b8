/*
 * Decides on every end of client tick which post effect should be active on field_1773, and lets
 * chat commands change that choice. The target id comes from the configured strength. The tick
 * callback and the command handlers share all state through static fields: the config, the last
 * compatibility status, the last world, and a pending reset. To switch effects, scheduleReset arms
 * a target and a counter. runResetSequence then installs RESET_EFFECT_ID once per call until the
 * counter runs out, and installs the target on the next call. Chat warnings go out only when the
 * compatibility status changes, or when a command forces them.
 */
package com.zalralio;

import com.zalralio.config.ZalraLioConfig;
import com.zalralio.mixin.GameRendererAccessor;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only initializer for the AFKZ Motion Blur mod.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *     <li>Load and persist the user config.</li>
 *     <li>Register the client-side {@code /afkzmb} command tree.</li>
 *     <li>Apply the post effect preset matching the configured strength to the game renderer.</li>
 *     <li>Detect external shader-pipeline conflicts and gracefully disable the mod's own post effect.</li>
 * </ul>
 */
public final class ZalraLioClient implements ClientModInitializer {
	public static final String MOD_ID = "zalralio";

	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final String COMMAND_NAME = "afkzmb";
	private static final String STATUS_PREFIX = "[AFKZ Motion Blur] ";
	private static final int MIN_STRENGTH = 1;
	private static final int MAX_STRENGTH = 10;
	private static final int DEFAULT_STRENGTH = 10;
	/**
	 * Number of calls that show the reset effect before the target. After scheduleReset the
	 * counter is 2: call one applies the reset and leaves 1, call two applies the reset and leaves
	 * 0, and call three applies the target and clears the pending id.
	 */
	private static final int RESET_TICKS = 2;
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("afkz-motion-blur.properties");
	private static final class_2960 RESET_EFFECT_ID = class_2960.method_60655(MOD_ID, "afkz_motion_blur_reset");

	/**
	 * Used until onInitializeClient loads the file: strength 10 with the enabled flag true.
	 */
	private static ZalraLioConfig config = ZalraLioConfig.defaults(DEFAULT_STRENGTH, true);
	/**
	 * STARTING matches no status that evaluateCompatibility returns, so the first real status
	 * always counts as a change and gets recorded, with a chat warning if it carries one.
	 */
	private static CompatibilityStatus lastCompatibilityStatus = CompatibilityStatus.STARTING;
	/**
	 * Compared by reference each tick, so any new world instance restarts the reset sequence.
	 */
	private static class_638 lastWorld;
	/**
	 * Non-null while a reset sequence is running; it holds the effect to install once the counter
	 * reaches zero.
	 */
	private static class_2960 pendingEffectAfterReset;
	private static int resetTicksRemaining;

	@Override
	public void onInitializeClient() {
		config = ZalraLioConfig.load(CONFIG_PATH, DEFAULT_STRENGTH, true, LOGGER);
		registerCommands();

		// Effects are switched at the end of each client tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Nothing can be read or cleared without field_1773, so the tick is skipped.
			if (client == null || client.field_1773 == null) {
				return;
			}

			// Without field_1687 or field_1724, the pending reset and the world marker are
			// dropped. The next world then triggers a fresh sequence.
			if (client.field_1687 == null || client.field_1724 == null) {
				// In menus we never want the custom effect active. Clear only our own effect, leaving other mods alone.
				lastWorld = null;
				pendingEffectAfterReset = null;
				resetTicksRemaining = 0;
				clearOurPostProcessor(client);
				return;
			}

			// Avoid stale effect state when the client switches worlds without passing through a menu.
			if (client.field_1687 != lastWorld) {
				lastWorld = client.field_1687;
				// This runs even when the strength is unchanged, so every world entry passes
				// through the reset effect before the preset.
				scheduleReset(effectIdForConfig());
			}

			// Compute a user-facing compatibility reason that can change as conflicts appear or disappear.
			CompatibilityStatus compatibilityStatus = evaluateCompatibility(client);
			// A rejected effect is not retried here; a command or a change of status retries it.
			if (compatibilityStatus == CompatibilityStatus.READY && lastCompatibilityStatus == CompatibilityStatus.APPLY_FAILED) {
				// Returning before updateCompatibilityStatus keeps APPLY_FAILED stored. Later
				// READY ticks keep landing here until some other status is recorded.
				return;
			}
			updateCompatibilityStatus(client, compatibilityStatus, false);

			if (!config.enabled()) {
				clearOurPostProcessor(client);
				return;
			}

			if (!compatibilityStatus.allowsApplication()) {
				clearOurPostProcessor(client);
				return;
			}

			class_2960 desiredEffect = effectIdForConfig();
			// While a sequence is pending, each tick advances it by exactly one step.
			if (pendingEffectAfterReset != null) {
				runResetSequence(client, desiredEffect);
				return;
			}

			class_2960 currentEffect = client.field_1773.method_62906();
			// The active id can differ because it is null or because another effect replaced ours.
			// The first reset step then runs on this same tick rather than the next.
			if (!desiredEffect.equals(currentEffect)) {
				scheduleReset(desiredEffect);
				runResetSequence(client, desiredEffect);
			}
		});
	}

	/**
	 * Brigadier rejects strength values outside 1 to 10 before the handler runs. Every handler
	 * returns 1 as its success count.
	 */
	private static void registerCommands() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
				dispatcher.register(ClientCommandManager.literal(COMMAND_NAME)
						.executes(context -> {
							sendMessage(context.getSource().getClient(), "Enabled=" + config.enabled()
									+ ", strength=" + config.strength() + "/" + MAX_STRENGTH
									+ " (1=low, 10=high)");
							return 1;
						})
						.then(ClientCommandManager.literal("on").executes(context -> setEnabled(context.getSource().getClient(), true)))
						.then(ClientCommandManager.literal("off").executes(context -> setEnabled(context.getSource().getClient(), false)))
						.then(ClientCommandManager.literal("toggle").executes(context -> setEnabled(context.getSource().getClient(), !config.enabled())))
						.then(ClientCommandManager.literal("strength")
								.then(ClientCommandManager.argument("value", IntegerArgumentType.integer(MIN_STRENGTH, MAX_STRENGTH))
										.executes(context -> {
											// The strength is saved first. Then a reset is
											// scheduled and its first step runs at once, with the
											// status announced even if unchanged.
											config = config.withStrength(IntegerArgumentType.getInteger(context, "value"));
											saveConfig();
											scheduleReset(effectIdForConfig());
											applyOrFallback(context.getSource().getClient(), true);
											sendMessage(context.getSource().getClient(), "Strength set to "
													+ config.strength() + "/" + MAX_STRENGTH + " (1=low, 10=high).");
											return 1;
										})))
						.then(ClientCommandManager.literal("default")
								.then(ClientCommandManager.literal("on").executes(context -> setDefaultEnabled(context.getSource().getClient(), true)))
								.then(ClientCommandManager.literal("off").executes(context -> setDefaultEnabled(context.getSource().getClient(), false))))
						.then(ClientCommandManager.literal("reload")
								.executes(context -> {
									// Reload replaces the config in memory without saving it, and
									// restarts the reset sequence toward the reloaded strength.
									config = ZalraLioConfig.load(CONFIG_PATH, DEFAULT_STRENGTH, true, LOGGER);
									scheduleReset(effectIdForConfig());
									applyOrFallback(context.getSource().getClient(), true);
									sendMessage(context.getSource().getClient(), "Reloaded config from disk.");
									return 1;
								}))));
	}

	/**
	 * Only enabling schedules a reset. When disabling, applyOrFallback sees the disabled config
	 * and only clears our own effect.
	 */
	private static int setEnabled(class_310 client, boolean enabled) {
		config = config.withEnabled(enabled);
		saveConfig();
		if (enabled) {
			scheduleReset(effectIdForConfig());
		}
		applyOrFallback(client, true);
		sendMessage(client, enabled ? "Motion blur enabled." : "Motion blur disabled.");
		return 1;
	}

	/**
	 * Only changes and persists the stored value; the current enabled flag and the renderer are
	 * left as they are.
	 */
	private static int setDefaultEnabled(class_310 client, boolean enabled) {
		config = config.withDefaultEnabled(enabled);
		saveConfig();
		sendMessage(client, "Default-on behavior is now " + (enabled ? "enabled" : "disabled") + ".");
		return 1;
	}

	/**
	 * Runs one step right away from a command. When announceStatus is true, the current status's
	 * warning is re-sent even if the status has not changed. Any remaining reset steps are left to
	 * the tick callback.
	 */
	private static void applyOrFallback(class_310 client, boolean announceStatus) {
		CompatibilityStatus status = evaluateCompatibility(client);
		updateCompatibilityStatus(client, status, announceStatus);

		if (!config.enabled() || !status.allowsApplication()) {
			clearOurPostProcessor(client);
			return;
		}

		// Only one step runs here; later ticks finish the sequence.
		if (pendingEffectAfterReset != null) {
			runResetSequence(client, effectIdForConfig());
			return;
		}

		applyCurrentState(client, effectIdForConfig());
	}

	/**
	 * Checks run in a fixed order and the first match wins. For example, a disabled config with
	 * Iris rendering a shader pack yields DISABLED_BY_USER, not EXTERNAL_SHADER_PIPELINE.
	 */
	private static CompatibilityStatus evaluateCompatibility(class_310 client) {
		if (client == null || client.field_1773 == null) {
			return CompatibilityStatus.CLIENT_NOT_READY;
		}

		if (!config.enabled()) {
			return CompatibilityStatus.DISABLED_BY_USER;
		}

		if (isExternalShaderPipelineActive()) {
			return CompatibilityStatus.EXTERNAL_SHADER_PIPELINE;
		}

		class_2960 desiredEffect = effectIdForConfig();
		// For example, strength 7 looks up zalralio:post_effect/afkz_motion_blur_v3_7.json.
		class_2960 effectResource = class_2960.method_60655(MOD_ID, "post_effect/" + desiredEffect.method_12832() + ".json");
		// An empty lookup result means no resource pack supplies the preset file.
		Optional<?> resource = client.method_1478().method_14486(effectResource);
		if (resource.isEmpty()) {
			return CompatibilityStatus.MISSING_EFFECT_RESOURCE;
		}

		return CompatibilityStatus.READY;
	}

	private static boolean isExternalShaderPipelineActive() {
		FabricLoader loader = FabricLoader.getInstance();

		// Iris only counts as a conflict while a shader pack is in use. If Iris is installed but idle, leave motion blur alone.
		if (loader.isModLoaded("iris") && isIrisShaderPackInUse()) {
			return true;
		}

		// Oculus and OptiFine count as conflicts whenever they are loaded.
		return loader.isModLoaded("oculus") || loader.isModLoaded("optifine");
	}

	/**
	 * Reflection lets this code load and run when the Iris API classes are absent. Any reflective
	 * failure, or a result that is not a Boolean, is treated as no shader pack.
	 */
	private static boolean isIrisShaderPackInUse() {
		try {
			Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			Method getInstanceMethod = irisApiClass.getMethod("getInstance");
			// getInstance is static, so invoke receives null as its target.
			Object irisApi = getInstanceMethod.invoke(null);
			Method isShaderPackInUseMethod = irisApiClass.getMethod("isShaderPackInUse");
			Object result = isShaderPackInUseMethod.invoke(irisApi);
			return result instanceof Boolean active && active;
		} catch (ReflectiveOperationException exception) {
			LOGGER.debug("Unable to query Iris shader pack state; assuming shaders are not active.", exception);
			return false;
		}
	}

	private static void updateCompatibilityStatus(class_310 client, CompatibilityStatus newStatus, boolean forceAnnounce) {
		// The new status is recorded even when it has no chat message, so a later warning status
		// still counts as a change.
		if (forceAnnounce || newStatus != lastCompatibilityStatus) {
			if (newStatus.shouldWarnInChat()) {
				sendMessage(client, newStatus.chatMessage());
			}
			lastCompatibilityStatus = newStatus;
		}
	}

	/**
	 * If a different effect of any namespace is active, method_62905 runs before ours is set
	 * through the accessor. On a RuntimeException, the APPLY_FAILED warning is always sent and
	 * only an effect in this mod's namespace is cleared.
	 */
	private static void applyCurrentState(class_310 client, class_2960 effectId) {
		try {
			class_2960 activeEffect = client.field_1773.method_62906();
			if (activeEffect != null && !effectId.equals(activeEffect)) {
				client.field_1773.method_62905();
			}
			((GameRendererAccessor) client.field_1773).zalralio$setPostProcessor(effectId);
		} catch (RuntimeException exception) {
			LOGGER.warn("Failed to apply AFKZ motion blur preset {}", effectIdForConfig(), exception);
			updateCompatibilityStatus(client, CompatibilityStatus.APPLY_FAILED, true);
			clearOurPostProcessor(client);
		}
	}

	private static void runResetSequence(class_310 client, class_2960 desiredEffect) {
		// Capture the target effect on every step so rapid strength changes always converge to the latest value.
		pendingEffectAfterReset = desiredEffect;
		// Counter above zero means we are still in the reset phase. Each call spends one tick of
		// it.
		if (resetTicksRemaining > 0) {
			applyCurrentState(client, RESET_EFFECT_ID);
			resetTicksRemaining--;
			return;
		}

		applyCurrentState(client, pendingEffectAfterReset);
		// Clearing the pending id ends the sequence, so the tick callback goes back to comparing
		// ids directly.
		pendingEffectAfterReset = null;
	}

	private static void scheduleReset(class_2960 desiredEffect) {
		// Calling this mid-sequence restarts the counter at RESET_TICKS and replaces the target.
		pendingEffectAfterReset = desiredEffect;
		resetTicksRemaining = RESET_TICKS;
	}

	private static void clearOurPostProcessor(class_310 client) {
		if (client == null || client.field_1773 == null) {
			return;
		}

		class_2960 activeProcessor = client.field_1773.method_62906();
		// Only ids in this mod's namespace are removed, which covers both the presets and the
		// reset effect. Effects set by anything else stay in place.
		if (activeProcessor == null || !MOD_ID.equals(activeProcessor.method_12836())) {
			return;
		}

		try {
			client.field_1773.method_62905();
		} catch (RuntimeException exception) {
			// A failure here is only logged at debug level and swallowed, so the tick carries on.
			LOGGER.debug("Unable to clear AFKZ motion blur post processor cleanly.", exception);
		}
	}

	private static class_2960 effectIdForConfig() {
		// Strength 7 gives zalralio:afkz_motion_blur_v3_7. The command limits strength to 1
		// through 10.
		return class_2960.method_60655(MOD_ID, "afkz_motion_blur_v3_" + config.strength());
	}

	private static void saveConfig() {
		config.save(CONFIG_PATH, LOGGER);
	}

	private static void sendMessage(class_310 client, String message) {
		// The message is dropped when field_1724 is null.
		if (client != null && client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470(STATUS_PREFIX + message), false);
		}
	}

	/**
	 * Outcomes of the compatibility check, with optional chat warnings.
	 * Only READY permits applying the effect. Only the last three statuses post a chat
	 * warning.
	 */
	private enum CompatibilityStatus {
		/**
		 * Constructor arguments in order: may apply the effect, posts a chat warning, short
		 * description, chat text.
		 */
		STARTING(false, false, "starting", ""),
		CLIENT_NOT_READY(false, false, "waiting for client", ""),
		DISABLED_BY_USER(false, false, "disabled", ""),
		READY(true, false, "ready", ""),
		EXTERNAL_SHADER_PIPELINE(false, true, "external shader pipeline active", "Disabled because a shader pipeline mod is loaded."),
		MISSING_EFFECT_RESOURCE(false, true, "preset resource missing", "Disabled because the selected AFKZ post-effect resource is missing. Check resource packs or reinstall the mod."),
		APPLY_FAILED(false, true, "post-processing failed", "Disabled because Minecraft rejected the AFKZ post effect. The config was kept and you can retry after removing conflicts.");

		private final boolean allowsApplication;
		private final boolean warnInChat;
		private final String description;
		private final String chatMessage;

		CompatibilityStatus(boolean allowsApplication, boolean warnInChat, String description, String chatMessage) {
			this.allowsApplication = allowsApplication;
			this.warnInChat = warnInChat;
			this.description = description;
			this.chatMessage = chatMessage;
		}

		boolean allowsApplication() {
			return allowsApplication;
		}

		boolean shouldWarnInChat() {
			return warnInChat;
		}

		String description() {
			return description;
		}

		String chatMessage() {
			return chatMessage;
		}
	}
}
