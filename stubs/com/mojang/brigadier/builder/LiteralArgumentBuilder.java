/* Stand-in for brigadier's LiteralArgumentBuilder: a node that one fixed word selects. */
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
	public LiteralArgumentBuilder(String literal) {
		super(literal);
	}

	@Override
	public Object parse(String word) {
		return name.equals(word) ? word : null;
	}
}
