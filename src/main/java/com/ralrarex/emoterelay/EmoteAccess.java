/*
 * Gathers every call into the emote library behind static helpers. Other code uses them to test
 * whether a player is emoting, read the running animation and its tick, start an emote on the
 * local player, or build a stream packet. current and tick check isEmoting first, so they return
 * null or 0 instead of casting a player that is not an IPlayerEntity or is not playing.
 */
package com.ralrarex.emoterelay;

import com.zigythebird.playeranimcore.animation.Animation;

import io.github.kosmx.emotes.common.network.EmotePacket;
import io.github.kosmx.emotes.main.mixinFunctions.IPlayerEntity;
import io.github.kosmx.emotes.main.network.ClientEmotePlay;

import java.util.UUID;

/**
 * Every call into Emotecraft in one place.
 */
final class EmoteAccess {

    static final boolean SYNCS_TICK = true;

    private EmoteAccess() {
    }

    /**
     * False for any player that is not an IPlayerEntity, so the casts in current and tick only run
     * once this holds.
     */
    static boolean isEmoting(net.minecraft.class_742 player) {
        return player instanceof IPlayerEntity emotePlayer && emotePlayer.isPlayingEmote();
    }

    static Animation current(net.minecraft.class_742 player) {
        if (!isEmoting(player)) return null;
        return ((IPlayerEntity) player).emotecraft$getEmote().getCurrentAnimationInstance();
    }

    static float tick(net.minecraft.class_742 player) {
        if (!isEmoting(player)) return 0f;
        return ((IPlayerEntity) player).emotecraft$getEmote().getAnimationTicks();
    }

    /**
     * Plays {@code emote} on the local player at {@code tick}, as if they had
     * pressed it themselves.
     *
     * <p>Returns whether the animation actually started.
     */
    static boolean startLocal(Animation emote, float tick) {
        return ClientEmotePlay.clientStartLocalEmote(emote, tick);
    }

    /** The animation's identity. */
    static UUID id(Animation emote) {
        return emote.uuid();
    }

    /**
     * A stream packet for the player's running emote at its current tick, or null if none is running.
     */
    static EmotePacket.Builder streamRunningEmote(net.minecraft.class_746 player) {
        final var emote = current(player);
        // Null here lets callers such as resendRunningEmote skip sending when nothing is running.
        if (emote == null) return null;
        return new EmotePacket.Builder()
                .configureToStreamEmote(emote, player.method_5667())
                .configureEmoteTick(tick(player));
    }
}
