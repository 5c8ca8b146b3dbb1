// Stand-in for net.neoforged.neoforge.common.NeoForge (NeoForge 21.1): holds the game event bus (server, level and chunk
// events), a real bus from net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
