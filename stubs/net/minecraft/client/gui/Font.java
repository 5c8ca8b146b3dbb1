// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.21.1): a renderer is not rebuilt; only the type is kept.
package net.minecraft.client.gui;

public class Font {
}
