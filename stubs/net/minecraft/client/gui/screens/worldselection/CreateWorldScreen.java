// Stand-in for net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (Minecraft 1.21.1): the mixin target
// that holds the world-creation state; onCreate is where the game builds the world.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen {
    private WorldCreationUiState uiState;

    private void onCreate() {
    }
}
