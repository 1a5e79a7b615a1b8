/*
 * Stand-in for Minecraft's game renderer (class_757; no rendering): it keeps the id of the post
 * effect in use, and implements GameRendererAccessor as Mixin makes it do when the game loads.
 */
package net.minecraft;

import com.zalralio.mixin.GameRendererAccessor;

public class class_757 implements GameRendererAccessor {
	/** Set by a test to play a renderer that refuses every post effect. */
	public boolean rejecting;
	private class_2960 postProcessorId;

	private void method_62904(class_2960 id) {
		if (rejecting) {
			throw new IllegalStateException("Post effect refused: " + id);
		}
		postProcessorId = id;
	}

	public void method_62905() {
		postProcessorId = null;
	}

	public class_2960 method_62906() {
		return postProcessorId;
	}

	@Override
	public void zalralio$setPostProcessor(class_2960 identifier) {
		method_62904(identifier);
	}
}
