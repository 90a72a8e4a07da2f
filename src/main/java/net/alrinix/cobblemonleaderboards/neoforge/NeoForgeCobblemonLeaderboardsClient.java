/*
 * Runs only on the client and ties the client to the leaderboard boards: it registers a config
 * screen, tells the server on login that this client can draw boards, and draws them into the
 * world each frame after entities.
 */
package net.alrinix.cobblemonleaderboards.neoforge;

import net.alrinix.cobblemonleaderboards.neoforge.client.LeaderboardBoardRenderer;
import net.alrinix.cobblemonleaderboards.network.ClientReadyPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod(value = "cobblemon_leaderboards", dist = Dist.CLIENT)
public final class NeoForgeCobblemonLeaderboardsClient {
    public NeoForgeCobblemonLeaderboardsClient(IEventBus modBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        NeoForge.EVENT_BUS.addListener(this::onClientLogin);
        NeoForge.EVENT_BUS.addListener(this::onRenderLevelStage);
    }

    private void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // The server answers this payload by marking the player with
        // ClientBoardCapabilityTracker.markSupported, so it is sent once per login.
        PacketDistributor.sendToServer(ClientReadyPayload.INSTANCE);
    }

    private void onRenderLevelStage(RenderLevelStageEvent event) {
        // This event fires for several stages each frame, so drawing only at AFTER_ENTITIES keeps
        // boards from being drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // There is no world to draw into before the player has joined one.
        if (client.level == null) {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = client.renderBuffers().bufferSource();
        LeaderboardBoardRenderer.renderWorld(
                client,
                event.getPoseStack(),
                bufferSource,
                event.getCamera().getPosition()
        );
        // Flushes the shared buffer source so the board geometry queued by the renderer is drawn
        // during this stage.
        bufferSource.endBatch();
    }
}
