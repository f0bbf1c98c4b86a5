/* Stand-in for player-anim-core's animation: its identity and name; it holds no key frames. */
package com.zigythebird.playeranimcore.animation;

import java.util.UUID;

public record Animation(UUID uuid, String name) {
}
