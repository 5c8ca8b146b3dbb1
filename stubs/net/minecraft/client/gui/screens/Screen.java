// Stand-in for net.minecraft.client.gui.screens.Screen (Minecraft 1.21.1): a screen; a renderer is not rebuilt, so
// widgets are neither kept nor drawn.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    protected void init() {
    }

    /**
     * Keeps nothing, unlike Minecraft, which adds the widget to the screen's drawn and clickable
     * children.
     */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
    }

    protected void setInitialFocus(AbstractWidget widget) {
    }

    public void onClose() {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
