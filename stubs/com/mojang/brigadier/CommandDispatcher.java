/*
 * Stand-in for Mojang's brigadier (no registry here serves it): keeps the registered command
 * trees and runs a typed line against them, one word a node.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
		// This stub returns an empty node that is not tied to the registered tree, unlike
		// brigadier, which returns the built literal node.
		return new LiteralCommandNode<>();
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> arguments = new HashMap<>();
		List<ArgumentBuilder<S, ?>> branches = roots;
		ArgumentBuilder<S, ?> node = null;
		for (String word : input.trim().split(" +")) {
			node = null;
			for (ArgumentBuilder<S, ?> branch : branches) {
				Object value = branch.parse(word);
				if (value != null) {
					arguments.put(branch.name, value);
					node = branch;
					break;
				}
			}
			if (node == null) {
				break;
			}
			branches = node.getArguments();
		}
		if (node == null || node.getCommand() == null) {
			throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}
}
