// Stand-in for NeoForge's PacketDistributor: client-to-server payloads delivered to the registered handler.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static volatile Player clientPlayer;

    private PacketDistributor() {
    }

    // Host-facing: the server-side player whose client sends from now on (null: no client connected).
    public static void connectClient(Player serverSidePlayer) {
        clientPlayer = serverSidePlayer;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player sender = clientPlayer;
        if (sender == null) {
            throw new IllegalStateException("Cannot send payloads to the server: no client is connected");
        }
        IPayloadContext context = () -> sender;
        // Runs the server handler at once on the sending thread and skips the codec. NeoForge
        // encodes the payload and sends it over the connection.
        deliver(payload, context);
        for (CustomPacketPayload other : payloads) {
            deliver(other, context);
        }
    }

    // A payload whose type the server has no handler for is dropped, as a server without that channel would.
    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, IPayloadContext context) {
        IPayloadHandler<CustomPacketPayload> handler =
                (IPayloadHandler<CustomPacketPayload>) NetworkRegistry.serverboundHandler(payload.type());
        if (handler != null) {
            handler.handle(payload, context);
        }
    }
}
