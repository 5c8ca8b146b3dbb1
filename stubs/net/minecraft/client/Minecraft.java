// Stand-in for net.minecraft.client.Minecraft (Minecraft 1.21.1): the client, reduced to the screen it shows.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private Screen screen;

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public Screen screen() {
        return screen;
    }
}
