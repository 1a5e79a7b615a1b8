/* Stand-in for brigadier's IntegerArgumentType: a whole number within bounds, refused otherwise. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, Integer.class);
	}

	@Override
	public Integer parse(String word) throws CommandSyntaxException {
		try {
			int value = Integer.parseInt(word);
			if (value >= minimum && value <= maximum) {
				return value;
			}
		} catch (NumberFormatException exception) {
			// Refused below, as a number out of bounds is.
		}
		// Brigadier words its refusals differently, naming only the bound that was crossed or that
		// an integer was expected.
		throw new CommandSyntaxException("Expected an integer from " + minimum + " to " + maximum + ", found " + word);
	}
}
