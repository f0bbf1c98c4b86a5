/* Stand-in for Brigadier's command: what runs when a typed line ends on a node; 1 success, 0 failure. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {

    int run(CommandContext<S> context);
}
