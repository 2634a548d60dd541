// Stand-in for Fabric Loader's ClientModInitializer (the game is not served by any registry).
package net.fabricmc.api;

/** A mod's "client" entrypoint; the host calls it once after the game is booted. */
public interface ClientModInitializer {
    void onInitializeClient();
}
