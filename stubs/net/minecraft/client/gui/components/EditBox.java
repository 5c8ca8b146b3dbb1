// Stand-in for net.minecraft.client.gui.components.EditBox (Minecraft 1.21.1): a text field that tells its responder of edits.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private String value = "";
    private String suggestion;
    private Consumer<String> responder = ignored -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String value) {
        this.value = value;
        responder.accept(value);
    }

    public String getValue() {
        return value;
    }
}
