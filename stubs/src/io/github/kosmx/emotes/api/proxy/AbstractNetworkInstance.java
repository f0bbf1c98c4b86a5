/*
 * Stand-in for the emote library's network proxy base: what a proxy must answer, and
 * receiveMessage, which plays or stops the packet's emote on that player in the world.
 */
package io.github.kosmx.emotes.api.proxy;

import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.common.network.PacketTask;

import java.util.UUID;

import net.minecraft.class_310;

public abstract class AbstractNetworkInstance {

    public abstract boolean isActive();

    public abstract boolean isServerTrackingPlayState();

    /** Whether the player UUID inside a packet may be believed over the one it came from. */
    public abstract boolean trustReceivedPlayer();

    public abstract int maxDataSize();

    public abstract void sendMessage(EmotePacket.Builder builder, UUID target);

    /** Nothing is held for a connection here; the proxy stays registered. */
    public void disconnect() {
    }

    protected void receiveMessage(EmotePacket packet, UUID player) {
        var data = packet.data;
        var who = trustReceivedPlayer() && data.player != null ? data.player : player;
        var world = class_310.method_1551().field_1687;
        if (world == null) return;
        for (var other : world.method_18456()) {
            if (!other.method_5667().equals(who)) continue;
            if (data.purpose == PacketTask.STREAM) {
                other.playEmote(data.emoteData, data.tick);
            } else if (other.isPlayingEmote() && (data.isForced
                    || other.emotecraft$getEmote().getCurrentAnimationInstance().uuid().equals(data.stopEmoteID))) {
                other.playEmote(null, 0);
            }
        }
    }
}
