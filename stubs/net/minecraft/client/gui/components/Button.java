// Stand-in for net.minecraft.client.gui.components.Button (Minecraft 1.21.1): a button; nothing is drawn or pressed here.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    /**
     * Ignores message and onPress; Minecraft's builder keeps both.
     */
    public static Button.Builder builder(Component message, Button.OnPress onPress) {
        return new Builder();
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        public Button.Builder bounds(int x, int y, int width, int height) {
            return this;
        }

        public Button build() {
            return new Button();
        }
    }
}
