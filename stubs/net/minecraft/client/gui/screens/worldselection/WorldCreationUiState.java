// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldCreationUiState (Minecraft 1.21.1): the settings being edited.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private WorldCreationContext settings;

    public WorldCreationContext getSettings() {
        return settings;
    }

    /**
     * Listeners are not notified here, unlike the game.
     */
    public void setSettings(WorldCreationContext settings) {
        this.settings = settings;
    }
}
