/* Stand-in for the emote library's client packet manager: the stand-in game server carries no emotes. */
package io.github.kosmx.emotes.main.network;

public final class ClientPacketManager {

    private ClientPacketManager() {
    }

    public static boolean isRemoteAvailable() {
        return false;
    }
}
