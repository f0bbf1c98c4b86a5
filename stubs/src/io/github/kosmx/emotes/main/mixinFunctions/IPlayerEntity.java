/* Stand-in for the emote library's player mixin interface: whether a player emotes, and what. */
package io.github.kosmx.emotes.main.mixinFunctions;

import com.zigythebird.playeranimcore.animation.Animation;

public interface IPlayerEntity {

    /** The running emote: its animation and the tick it is at. */
    record Playing(Animation getCurrentAnimationInstance, float getAnimationTicks) {
    }

    boolean isPlayingEmote();

    Playing emotecraft$getEmote();
}
