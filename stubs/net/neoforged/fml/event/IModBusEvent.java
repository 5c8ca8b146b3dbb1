// Stand-in for net.neoforged.fml.event.IModBusEvent (NeoForge 21.1): marks the events posted on a mod's own event bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
