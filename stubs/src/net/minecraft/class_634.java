/* Stand-in for the Minecraft play network handler (ClientPlayNetworkHandler): its connection. */
package net.minecraft;

public record class_634(class_2535 method_48296) {
}
