/* Stand-in for the emote library's packet purposes: the two that the relay carries. */
package io.github.kosmx.emotes.common.network;

public enum PacketTask {
    STREAM, STOP
}
