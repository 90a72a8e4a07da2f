// Stand-in for Minecraft's ServerPlayer: a joined player with a permission level, statistics and messages delivered to the host.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private final ServerStatsCounter stats;
    private int permissionLevel;

    /** Host-facing: a player in the level; its statistics are read from stats/<uuid>.json when present. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.stats = new ServerStatsCounter(server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(profile.getId() + ".json"));
    }

    /** Host-facing: 0 for a normal player, 2+ for an operator. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    /** Host-facing: adds to the custom statistic with this id. */
    public void awardStat(ResourceLocation customStatId, int amount) {
        stats.increment(this, Stats.CUSTOM.get(customStatId), amount);
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.deliverMessage(getGameProfile().getName(), message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel, getGameProfile().getName(), server, this);
    }

    /** Host-facing: moves the player to a position and rotation in a level, possibly another dimension. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        if (target != level()) {
            this.level = target;
            target.addFreshEntity(this);
        }
    }
}
