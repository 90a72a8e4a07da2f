// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the received payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    // The player who sent the payload (on the server: the sender's ServerPlayer).
    Player player();
}
