/* Stand-in for brigadier's LiteralCommandNode: only its type is used, as what register gives back. */
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> {
}
