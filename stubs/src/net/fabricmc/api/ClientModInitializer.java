/* Stand-in for Fabric's client entrypoint type, named under entrypoints.client in fabric.mod.json. */
package net.fabricmc.api;

public interface ClientModInitializer {

    void onInitializeClient();
}
