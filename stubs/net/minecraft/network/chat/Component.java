// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.21.1): a piece of text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
