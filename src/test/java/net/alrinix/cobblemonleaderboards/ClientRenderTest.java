/*
 * Checks the client side of the mod. The first test builds the client entry point against a fresh
 * ModContainer and checks that a configuration screen factory was registered on it. The second
 * test sets up a board with a wand selection, renders first a preview and then a live board with
 * ranked rows. It then posts RenderLevelStageEvent for every stage and shows that only
 * AFTER_ENTITIES draws anything.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.alrinix.cobblemonleaderboards.neoforge.NeoForgeCobblemonLeaderboardsClient;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the client entry and the board renderer. */
class ClientRenderTest {
    @Test
    void configScreenFactoryIsRegistered() {
        ModContainer container = new ModContainer(CobblemonLeaderboards.MOD_ID);
        new NeoForgeCobblemonLeaderboardsClient(new EventBus(), container);
        ((EventBus) NeoForge.EVENT_BUS).clear();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // The factory is called with a null parent screen.
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(container, null));
    }

    @Test
    void boardsAreDrawnWithTheirTextureAndResolvedTextsAfterEntitiesOnly(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // Looking up at pitch -20 from z 2.5 hits row 66, and pitch 20 hits row 64, so the corners
        // are (2,66,5) and (5,64,5). That makes a 4x3 wall, which picks the 4x3 texture.
        s.run("join CrA", "join CrB", "as CrA", "fill 2 64 5 5 66 5 stone", "/leaderboard wand", "tp 2.5 64 2.5 0 -20", "use",
                "tp 5.5 64 2.5 0 20", "use sneak");
        String board = "* board cobblemon_leaderboards:textures/entity/leaderboard_board_4x3.png";
        // A preview carries a static footer and a subtitle as "tr:" texts with arguments.
        assertEquals(List.of(board, "*   Board Preview", "*   north", "*   Preview only", "*   /leaderboard mirror",
                "*   /leaderboard refacing <dir>", "*   /leaderboard remount <dir>", "*   /leaderboard resize <w> <h>",
                "*   /leaderboard move <id> here", "*   /leaderboard create <id> <type> board", "*   /leaderboard preview clear",
                "*   Preview ends in 1m 30s"), s.run("/leaderboard preview", "tp 3.5 64 1.5 0 0", "render").subList(1, 13));

        // CrA catches two Pokemon and CrB one before the refresh, which yields ranks #1 : 2 and #2
        // : 1.
        List<String> frame = s.run("/leaderboard create crboard total_pokemon_captured board", "catch pikachu", "catch eevee",
                "as CrB", "catch mew", "/leaderboard refresh", "tp 3.5 64 1.5 0 0", "render");
        // The frame is cut at the board texture line, so that whatever is rendered before the
        // board is skipped.
        frame = frame.subList(frame.indexOf(board), frame.size());
        assertEquals(List.of(board, "*   Leaderboard", "*   Total Pokemon Captured", "*   #1 CrA : 2", "*   #2 CrB : 1"),
                frame.subList(0, 5));
        // Only the shape of the timing footer is checked, because the seconds depend on how long
        // the test takes.
        assertTrue(frame.get(5).matches("\\*   Updated \\d+s ago / next in [0-9ms ]+ \\(every 5m\\)"), frame.toString());
        // Six lines in total (texture, two titles, two rows and the footer) show that no
        // placeholder rows are drawn for empty ranks.
        assertEquals(6, frame.size(), frame.toString());

        // The same frame posted at the other stages draws nothing.
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // The camera sits at CrB's eye position.
        Camera camera = new Camera(s.host.server().getPlayerList().getPlayerByName("CrB").getEyePosition());
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                RenderLevelStageEvent.Stage.AFTER_WEATHER, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
            assertTrue(buffers.drawnQuads().isEmpty() && buffers.drawnTexts().isEmpty(), stage.toString());
        }
        // AFTER_ENTITIES is the one stage that fills the text buffer.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), camera));
        assertFalse(buffers.drawnTexts().isEmpty());
        // The buffer source is shared through Minecraft.getInstance(), so the frame is cleared for
        // whatever draws next.
        buffers.clearFrame();
    }
}
