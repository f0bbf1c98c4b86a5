/* Stand-in for the Minecraft local player (ClientPlayerEntity). */
package net.minecraft;

public class class_746 extends class_742 {

    public class_746(java.util.UUID uuid, String name) {
        super(uuid, name, 0);
    }
}
