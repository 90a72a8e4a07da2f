// Stand-in for NeoForge's bus Event: the base of every event; keeps the cancel flag that ICancellableEvent uses.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
