/* Stand-in for Minecraft's client player (class_746): the chat lines it is shown are printed and kept. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 {
	public final List<String> chat = new ArrayList<>();

	public void method_7353(class_2561 message, boolean overlay) {
		chat.add(message.toString());
		System.out.println("[chat] " + message);
	}
}
