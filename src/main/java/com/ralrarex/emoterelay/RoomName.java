/*
 * Names the relay room after a server entry's address, so one server typed in other spellings
 * shares a room: trimmed, the host lower-cased, a trailing dot on the host and the default port
 * dropped.
 */
package com.ralrarex.emoterelay;

import java.util.Locale;

final class RoomName {

    private static final String DEFAULT_PORT = ":25565";

    private RoomName() {
    }

    /** The room for {@code address}, or null when nothing is left of it. */
    static String of(String address) {
        var name = address.trim().toLowerCase(Locale.ROOT);
        if (name.endsWith(DEFAULT_PORT)) name = name.substring(0, name.length() - DEFAULT_PORT.length());
        var colon = name.lastIndexOf(':');
        var host = colon < 0 ? name : name.substring(0, colon);
        if (host.endsWith(".")) name = host.substring(0, host.length() - 1) + name.substring(host.length());
        return name.isEmpty() ? null : name;
    }
}
