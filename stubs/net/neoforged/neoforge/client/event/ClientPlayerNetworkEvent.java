// Stand-in for NeoForge's ClientPlayerNetworkEvent: client game-bus events about the client's connection.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    // Fired when the client's player has logged in to a server.
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        /**
         * Carries no player, game mode or connection, unlike NeoForge's event.
         */
        public LoggingIn() {
        }
    }
}
