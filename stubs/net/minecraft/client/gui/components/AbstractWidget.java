// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft 1.21.1): a widget with bounds and a message.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected Component message;

    public Component getMessage() {
        return message;
    }
}
