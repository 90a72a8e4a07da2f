// Stand-in for NeoForge's NetworkRegistry: the server's handlers for client-to-server payloads, by payload type id.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, IPayloadHandler<?>> SERVERBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    // A later registration of the same type (a new server in the same JVM) replaces the earlier one.
    static void registerServerbound(CustomPacketPayload.Type<?> type, IPayloadHandler<?> handler) {
        SERVERBOUND.put(type.id(), handler);
    }

    // The handler registered for a payload type, or null when the server has no such channel.
    public static IPayloadHandler<?> serverboundHandler(CustomPacketPayload.Type<?> type) {
        return SERVERBOUND.get(type.id());
    }
}
