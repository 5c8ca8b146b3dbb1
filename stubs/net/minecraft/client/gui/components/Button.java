// Stand-in for net.minecraft.client.gui.components.Button (Minecraft 1.21.1): a widget that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Button.Builder builder(Component message, Button.OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        if (active) {
            onPress.onPress(this);
        }
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Button button;

        Builder(Component message, OnPress onPress) {
            this.button = new Button(message, onPress);
        }

        public Button.Builder bounds(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        public Button build() {
            return button;
        }
    }
}
