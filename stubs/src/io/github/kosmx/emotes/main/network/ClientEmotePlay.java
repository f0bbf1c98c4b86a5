/*
 * Stand-in for the emote library's local emote play: starts or stops the local player's emote and
 * sends it through every active proxy.
 */
package io.github.kosmx.emotes.main.network;

import com.zigythebird.playeranimcore.animation.Animation;

import io.github.kosmx.emotes.api.proxy.EmotesProxyManager;
import io.github.kosmx.emotes.common.network.EmotePacket;

import net.minecraft.class_310;

public final class ClientEmotePlay {

    private ClientEmotePlay() {
    }

    /** False when there is no local player or it already plays this animation. */
    public static boolean clientStartLocalEmote(Animation emote, float tick) {
        var player = class_310.method_1551().field_1724;
        if (player == null || player.isPlayingEmote()
                && player.emotecraft$getEmote().getCurrentAnimationInstance().equals(emote)) return false;
        player.playEmote(emote, tick);
        send(() -> new EmotePacket.Builder().configureToStreamEmote(emote, player.method_5667()).configureEmoteTick(tick));
        return true;
    }

    public static void clientStopLocalEmote() {
        var player = class_310.method_1551().field_1724;
        if (player == null || !player.isPlayingEmote()) return;
        var emote = player.emotecraft$getEmote().getCurrentAnimationInstance();
        player.playEmote(null, 0);
        send(() -> new EmotePacket.Builder().configureToSendStop(emote.uuid(), player.method_5667()));
    }

    private static void send(java.util.function.Supplier<EmotePacket.Builder> packet) {
        for (var proxy : EmotesProxyManager.getInstances()) {
            if (proxy.isActive()) proxy.sendMessage(packet.get().setSizeLimit(proxy.maxDataSize(), false), null);
        }
    }
}
