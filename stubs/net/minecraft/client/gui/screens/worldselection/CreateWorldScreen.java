// Stand-in for net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (Minecraft 1.21.1): the mixin target
// that holds the world-creation state; onCreate is where the game builds the world.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationUiState uiState) {
        super(Component.literal("Create World"));
        this.uiState = uiState;
    }

    private void onCreate() {
    }
}
