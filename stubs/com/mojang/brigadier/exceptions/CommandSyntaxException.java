/* Stand-in for brigadier's CommandSyntaxException: a typed command refused, with the reason. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
