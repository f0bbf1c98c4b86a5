/* Stand-in for a Minecraft connection (ClientConnection): whether it is local, and its remote address. */
package net.minecraft;

public record class_2535(boolean method_10756, java.net.SocketAddress method_10755) {
}
