/* Stand-in for Minecraft's mutable chat text (class_5250): one literal line. */
package net.minecraft;

public record class_5250(String text) implements class_2561 {
	@Override
	public String toString() {
		return text;
	}
}
