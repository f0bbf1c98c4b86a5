/* Stand-in for the Minecraft session (Session): the account's UUID, name and access token. */
package net.minecraft;

public record class_320(java.util.UUID method_44717, String method_1676, String method_1674) {
}
