/* Stand-in for Brigadier's argument type: turns one typed word into a value. */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {

    T parse(String word);
}
