// Host example: what another mod writes to provision leaderboards through the mod's public API.
package leaderboardhost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisionDefinition;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.CreationResult;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.ImportResult;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning.RemovalResult;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Another mod's constructor: it registers a battles hologram for every start and, once the world is
 * ready, mounts a captures board on its own wall, imports the holograms listed in
 * config/provisioning_example/leaderboards.json (written on first start), shortens the battles
 * hologram and removes the Pokedex one. Each result is printed.
 */
public final class ProvisioningExample {
    /**
     * Written only when the file is missing, so edits made to it later are kept. The
     * example_pokedex entry is removed again at the end of onWorldReady.
     */
    static final String DEFAULT_FILE = """
            {"leaderboards": [
              {"id": "example_shiny", "dimension": "minecraft:overworld", "type": "shiny_captured",
               "mode": "hologram", "origin": {"x": -5, "y": 64, "z": 0}, "facing": "south"},
              {"id": "example_pokedex", "dimension": "minecraft:overworld", "type": "pokedex_completion",
               "mode": "hologram", "origin": {"x": -7, "y": 64, "z": 0}, "facing": "south"}
            ]}
            """;
    /**
     * The wall spans x 10 to 12 and y 64 to 65 at z 10, making a 3 by 2 face for the board, which
     * faces north.
     */
    private static final BlockPos WALL_MIN = new BlockPos(10, 64, 10);
    private static final BlockPos WALL_MAX = new BlockPos(12, 65, 10);

    private final Consumer<String> out;

    public ProvisioningExample(Consumer<String> out) {
        this.out = out;
        // Registered during construction, which runs before the server exists, so this hologram is
        // provided on every start.
        LeaderboardProvisioning.registerLeaderboard(battles(10));
        LeaderboardProvisioning.onServerWorldReady(this::onWorldReady);
    }

    /**
     * The line count is a parameter because the constructor registers 10 lines and the world-ready
     * step updates the same id to 5.
     */
    private static LeaderboardProvisionDefinition battles(int lines) {
        return LeaderboardProvisionDefinition.hologram("example_battles", "minecraft:overworld", LeaderboardType.BATTLES_WON,
                new BlockPos(-3, 64, 0), 5, Direction.SOUTH).hologramLineCount(lines).build();
    }

    private void onWorldReady(MinecraftServer server) {
        // The stone is placed before the board is created, so the board has its wall to hang on.
        for (int x = WALL_MIN.getX(); x <= WALL_MAX.getX(); x++) {
            for (int y = WALL_MIN.getY(); y <= WALL_MAX.getY(); y++) {
                server.overworld().setBlock(new BlockPos(x, y, WALL_MIN.getZ()), Blocks.STONE);
            }
        }
        print(LeaderboardProvisioning.registerOrCreateLeaderboard(server, LeaderboardProvisionDefinition.board("example_board",
                "minecraft:overworld", LeaderboardType.TOTAL_POKEMON_CAPTURED, WALL_MIN, WALL_MAX, Direction.NORTH).build()));
        // The parent of the world folder is the server directory, so the file lives in the config
        // folder beside the world.
        Path file = server.getWorldPath(LevelResource.ROOT).getParent().resolve("config/provisioning_example/leaderboards.json");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, DEFAULT_FILE);
            }
            ImportResult imported = LeaderboardProvisioning.importLeaderboardFile(server, file);
            // Suppressed is whatever the other three counts leave out: a total of 2 with 1
            // created, 0 skipped and 0 updated gives 1 suppressed.
            out.accept("* example: import created=" + imported.created() + " skipped=" + imported.skipped() + " updated="
                    + imported.updated() + " suppressed=" + (imported.total() - imported.created() - imported.skipped() - imported.updated())
                    + " total=" + imported.total());
        } catch (IOException | RuntimeException e) {
            out.accept("* example: import refused: " + e.getMessage());
        }
        print(LeaderboardProvisioning.update(server, battles(5)));
        RemovalResult removal = LeaderboardProvisioning.remove(server, "example_pokedex");
        // exists is asked after the removal, so it reports what is left.
        out.accept("* example: remove example_pokedex removed=" + removal.removed() + " existed=" + removal.existed()
                + " exists=" + LeaderboardProvisioning.exists(server, "example_pokedex"));
    }

    private void print(CreationResult result) {
        out.accept("* example: " + result.definition().key + " " + result.status());
    }
}
