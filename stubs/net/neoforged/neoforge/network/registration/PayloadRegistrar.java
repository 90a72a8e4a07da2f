// Stand-in for NeoForge's PayloadRegistrar: registers payload handlers of one network version.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    // Payloads registered from here on may be missing on the other side.
    public PayloadRegistrar optional() {
        optional = true;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Version and optional go unused; NeoForge negotiates channels by them.
        NetworkRegistry.registerServerbound(type, handler);
        return this;
    }
}
