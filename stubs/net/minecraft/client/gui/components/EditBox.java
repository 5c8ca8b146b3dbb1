// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a text field; nothing is typed here, so
// it stays empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
    }

    public void setSuggestion(String suggestion) {
    }

    /**
     * The responder is dropped here and never called.
     */
    public void setResponder(Consumer<String> responder) {
    }

    public String getValue() {
        return "";
    }
}
