/* Stand-in for Minecraft's client (class_310; the game is not rebuilt): renderer, world, player, resources. */
package net.minecraft;

import java.util.Optional;

public class class_310 {
	public final class_757 field_1773 = new class_757();
	public class_638 field_1687;
	public class_746 field_1724;
	/** Finds assets/<namespace>/<path> on the classpath; a test may hand in another lookup. */
	public class_3300 resources = id -> Optional.ofNullable(class_310.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832()));

	public class_3300 method_1478() {
		return resources;
	}
}
