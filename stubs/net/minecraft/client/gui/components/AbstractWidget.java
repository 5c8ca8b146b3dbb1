// Stand-in for net.minecraft.client.gui.components.AbstractWidget (Minecraft 1.21.1): a widget that may be inactive.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {
    public boolean active = true;
}
