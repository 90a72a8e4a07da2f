/*
 * Defines a network payload that carries no data. The private constructor keeps INSTANCE as its
 * only value, and the unit codec writes no bytes and always decodes to that same object.
 */
package net.alrinix.cobblemonleaderboards.network;

import io.netty.buffer.ByteBuf;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ClientReadyPayload implements CustomPacketPayload {
    public static final Type<ClientReadyPayload> TYPE = new Type<>(new ResourceLocation(CobblemonLeaderboards.MOD_ID, "client_ready"));
    public static final ClientReadyPayload INSTANCE = new ClientReadyPayload();
    public static final StreamCodec<ByteBuf, ClientReadyPayload> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    private ClientReadyPayload() {
    }

    @Override
    public Type<ClientReadyPayload> type() {
        return TYPE;
    }
}
