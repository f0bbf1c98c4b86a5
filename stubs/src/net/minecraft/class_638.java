/* Stand-in for the Minecraft client world (ClientWorld): the players in it, the local one too. */
package net.minecraft;

public record class_638(java.util.List<class_742> method_18456) {
}
