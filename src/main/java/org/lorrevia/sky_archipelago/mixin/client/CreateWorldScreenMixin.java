/*
 * Mixin into the create-world screen: at the head of onCreate, it passes the screen's current
 * world-creation settings through SkyIslandWorldCreationSettings and writes the result back only
 * when a different object comes back.
 */
package org.lorrevia.sky_archipelago.mixin.client;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.lorrevia.sky_archipelago.client.SkyIslandWorldCreationSettings;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Create-world boundary for the Sky preset. Right before the world is created, the current
 * settings are replaced with concrete sky-island settings when those differ.
 */
@Mixin(CreateWorldScreen.class)
public abstract class CreateWorldScreenMixin {
  /**
   * Shadowed UI state of the target screen; the hook both reads and replaces its settings.
   */
  @Shadow @Final private WorldCreationUiState uiState;

  @Inject(method = "onCreate", at = @At("HEAD"))
  private void sky_archipelago$embedDefaultPresetSettings(CallbackInfo callbackInfo) {
    WorldCreationContext currentSettings = uiState.getSettings();
    WorldCreationContext embeddedSettings =
        SkyIslandWorldCreationSettings.embedConcreteSettingsForSkyIslandWorld(currentSettings);

    // Reference comparison: getting the same object back means nothing was embedded, so
    // setSettings is not called.
    if (embeddedSettings != currentSettings) {
      uiState.setSettings(embeddedSettings);
    }
  }
}
