// Host example: what another mod writes to provision a leaderboard through the mod's public API.
package leaderboardhost;

import com.google.gson.JsonParser;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisionDefinition;
import net.alrinix.cobblemonleaderboards.api.LeaderboardProvisioning;

/** Another mod's constructor: once the world is ready, a captures hologram is made sure to exist. */
public final class ProvisioningExample {
    static final String DEFINITION = """
            {"id": "example_captures", "dimension": "minecraft:overworld", "type": "total_pokemon_captured",
             "mode": "hologram", "origin": {"x": -3, "y": 64, "z": 0}, "facing": "south"}""";

    public ProvisioningExample() {
        LeaderboardProvisioning.onServerWorldReady(server -> LeaderboardProvisioning.ensureLeaderboardExists(server,
                LeaderboardProvisionDefinition.fromJson(JsonParser.parseString(DEFINITION).getAsJsonObject())));
    }
}
