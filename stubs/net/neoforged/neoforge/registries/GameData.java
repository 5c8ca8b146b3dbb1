// Stand-in for net.neoforged.neoforge.registries.GameData (NeoForge 21.1): the loader step that posts the registry event
// for each game registry on the mod buses, so that mods add their entries.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.IEventBus;

import java.util.List;

public final class GameData {
    private GameData() {
    }

    public static void postRegisterEvents(IEventBus... modBuses) {
        // Unlike NeoForge, only these three registries get events.
        for (MappedRegistry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.CHUNK_GENERATOR, BuiltInRegistries.BIOME_SOURCE)) {
            for (IEventBus bus : modBuses) {
                bus.post(new RegisterEvent(registry.key(), registry));
            }
        }
    }
}
