// Stand-in for Minecraft's MultiPlayerGameMode, written from the mod's calls; see README.md (stubs/).
package net.minecraft.client.multiplayer;

/** The client's side of player actions, sent to the server; nothing is sent here. */
public class MultiPlayerGameMode {
    /** Tells the server a menu button was pressed. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
    }
}
