// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1): a renderer is not rebuilt; drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
