/* Stand-in for a Minecraft server list entry (ServerInfo): its address as typed. */
package net.minecraft;

public final class class_642 {

    public final String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
