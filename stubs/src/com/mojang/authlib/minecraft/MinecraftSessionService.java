/*
 * Stand-in for authlib's session service, a sign-in service that is not rebuilt: joinServer, which
 * the game calls so that a server can check the account, is always accepted.
 */
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {

    public void joinServer(UUID profileId, String authenticationToken, String serverId) {
    }
}
