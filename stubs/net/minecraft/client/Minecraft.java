// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): the client; a renderer is not rebuilt, so showing a
// screen does nothing.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    /**
     * Empty here; the game swaps in and initializes the new screen.
     */
    public void setScreen(Screen screen) {
    }
}
