package net.alrinix.cobblemonleaderboards.neoforge;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.command.LeaderboardCommands;
import net.alrinix.cobblemonleaderboards.config.LeaderboardsConfig;
import net.alrinix.cobblemonleaderboards.config.NetworkDatabaseConfig;
import net.alrinix.cobblemonleaderboards.display.DisplayManager;
import net.alrinix.cobblemonleaderboards.item.WandItemHelper;
import net.alrinix.cobblemonleaderboards.network.ClientReadyPayload;
import net.alrinix.cobblemonleaderboards.service.ClientBoardCapabilityTracker;
import net.alrinix.cobblemonleaderboards.service.LeaderboardService;
import net.alrinix.cobblemonleaderboards.state.ModState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.apache.commons.lang3.tuple.Pair;

@Mod("cobblemon_leaderboards")
public final class NeoForgeCobblemonLeaderboards {
    private static final ServerConfig SERVER_CONFIG;
    private static final ModConfigSpec SERVER_CONFIG_SPEC;

    static {
        Pair<ServerConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(ServerConfig::new);
        SERVER_CONFIG = pair.getLeft();
        SERVER_CONFIG_SPEC = pair.getRight();
    }

    public NeoForgeCobblemonLeaderboards(IEventBus modBus, ModContainer container) {
        CobblemonLeaderboards.init();
        ModState.setCobbleDollarsLoaded(ModList.get().isLoaded("cobbledollars"));
        LeaderboardsConfig.setReloadHandler(server -> syncConfigValues());
        container.registerConfig(ModConfig.Type.SERVER, SERVER_CONFIG_SPEC);
        modBus.addListener(this::onConfigLoading);
        modBus.addListener(this::onConfigReloading);
        modBus.addListener(this::onRegisterPayloadHandlers);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onUseEntity);
        NeoForge.EVENT_BUS.addListener(this::onAttackEntity);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(this::onUseItemOnBlock);
    }

    private void onConfigLoading(ModConfigEvent.Loading event) {
        syncConfig(event.getConfig());
    }

    private void onConfigReloading(ModConfigEvent.Reloading event) {
        syncConfig(event.getConfig());
    }

    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        event.registrar("1").optional().playToServer(
                ClientReadyPayload.TYPE,
                ClientReadyPayload.STREAM_CODEC,
                (payload, context) -> ClientBoardCapabilityTracker.markSupported(
                        (ServerPlayer) context.player()
                )
        );
    }

    private void syncConfig(ModConfig config) {
        if (config.getSpec() != SERVER_CONFIG_SPEC) {
            return;
        }

        // Older config files are bumped to the current schema version
        int loadedConfigVersion = SERVER_CONFIG.configVersion.get();
        if (loadedConfigVersion < LeaderboardsConfig.CURRENT_CONFIG_SCHEMA_VERSION) {
            SERVER_CONFIG.configVersion.set(LeaderboardsConfig.CURRENT_CONFIG_SCHEMA_VERSION);
            SERVER_CONFIG_SPEC.save();
            CobblemonLeaderboards.LOGGER.info(
                    "Config migration applied: schema {} -> {}. Missing NeoForge config values were filled from defaults.",
                    loadedConfigVersion,
                    LeaderboardsConfig.CURRENT_CONFIG_SCHEMA_VERSION
            );
        }

        syncConfigValues();
        CobblemonLeaderboards.LOGGER.info(
                "Config loaded: refresh={}m, hologram_footer={}s, preview_duration={}s, network_db={}, network_refresh={}s, server_id={}",
                LeaderboardsConfig.refreshIntervalMinutes(),
                LeaderboardsConfig.hologramFooterRefreshSeconds(),
                LeaderboardsConfig.previewDurationSeconds(),
                LeaderboardsConfig.networkDatabase().enabled(),
                LeaderboardsConfig.networkDatabase().refreshSeconds(),
                LeaderboardsConfig.networkDatabase().serverId()
        );
    }

    private void syncConfigValues() {
        LeaderboardsConfig.setRefreshIntervalMinutes(SERVER_CONFIG.refreshIntervalMinutes.get());
        LeaderboardsConfig.setHologramFooterRefreshSeconds(SERVER_CONFIG.hologramFooterRefreshSeconds.get());
        LeaderboardsConfig.setPreviewDurationSeconds(SERVER_CONFIG.previewDurationSeconds.get());
        LeaderboardsConfig.setNetworkDatabaseConfig(new NetworkDatabaseConfig(
                SERVER_CONFIG.networkDatabaseEnabled.get(),
                SERVER_CONFIG.networkDatabaseJdbcUrl.get(),
                SERVER_CONFIG.networkDatabaseUsername.get(),
                SERVER_CONFIG.networkDatabasePassword.get(),
                SERVER_CONFIG.networkDatabaseServerId.get(),
                SERVER_CONFIG.networkDatabaseRefreshSeconds.get()
        ));
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        LeaderboardCommands.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
    }

    private void onServerTick(ServerTickEvent.Post event) {
        LeaderboardService.getInstance().onServerTick(event.getServer());
    }

    private void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (protect(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    private void onAttackEntity(AttackEntityEvent event) {
        if (protect(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    private void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ClientBoardCapabilityTracker.clear(player);
        }
    }

    private void onUseItemOnBlock(UseItemOnBlockEvent event) {
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) {
            return;
        }
        if (WandItemHelper.useOn(event.getUseOnContext(), ModState.selections()).consumesAction()) {
            event.cancelWithResult(ItemInteractionResult.SUCCESS);
        }
    }

    // Board display entities can only be touched by operators
    private boolean protect(Player player, Entity entity) {
        if (!entity.getTags().contains(DisplayManager.ENTITY_TAG)) {
            return false;
        }
        if (player.hasPermissions(2)) {
            return false;
        }
        if (!player.level().isClientSide) {
            player.sendSystemMessage(Component.translatable("cobblemon_leaderboards.message.board.locked"));
        }
        return true;
    }

    private static final class ServerConfig {
        private final ModConfigSpec.IntValue refreshIntervalMinutes;
        private final ModConfigSpec.IntValue configVersion;
        private final ModConfigSpec.IntValue hologramFooterRefreshSeconds;
        private final ModConfigSpec.IntValue previewDurationSeconds;
        private final ModConfigSpec.BooleanValue networkDatabaseEnabled;
        private final ModConfigSpec.ConfigValue<String> networkDatabaseJdbcUrl;
        private final ModConfigSpec.ConfigValue<String> networkDatabaseUsername;
        private final ModConfigSpec.ConfigValue<String> networkDatabasePassword;
        private final ModConfigSpec.ConfigValue<String> networkDatabaseServerId;
        private final ModConfigSpec.IntValue networkDatabaseRefreshSeconds;

        private ServerConfig(ModConfigSpec.Builder builder) {
            builder.push("general");
            this.configVersion = builder
                    .comment("Internal config schema version. Do not edit manually.")
                    .translation("configured.cobblemon_leaderboards.config_version")
                    .defineInRange("config_version", LeaderboardsConfig.CURRENT_CONFIG_SCHEMA_VERSION, 1, LeaderboardsConfig.CURRENT_CONFIG_SCHEMA_VERSION);
            this.refreshIntervalMinutes = builder
                    .comment("How often leaderboard data refreshes, in minutes.")
                    .translation("configured.cobblemon_leaderboards.refresh_interval_minutes")
                    .defineInRange("refresh_interval_minutes", LeaderboardsConfig.DEFAULT_REFRESH_INTERVAL_MINUTES, LeaderboardsConfig.MIN_REFRESH_INTERVAL_MINUTES, 1440);
            this.hologramFooterRefreshSeconds = builder
                    .comment("How often hologram footer timers refresh, in seconds.")
                    .translation("configured.cobblemon_leaderboards.hologram_footer_refresh_seconds")
                    .defineInRange("hologram_footer_refresh_seconds", LeaderboardsConfig.DEFAULT_HOLOGRAM_FOOTER_REFRESH_SECONDS, LeaderboardsConfig.MIN_HOLOGRAM_FOOTER_REFRESH_SECONDS, 3600);
            this.previewDurationSeconds = builder
                    .comment("How long placement previews stay alive, in seconds.")
                    .translation("configured.cobblemon_leaderboards.preview_duration_seconds")
                    .defineInRange("preview_duration_seconds", LeaderboardsConfig.DEFAULT_PREVIEW_DURATION_SECONDS, LeaderboardsConfig.MIN_PREVIEW_DURATION_SECONDS, 3600);
            builder.pop();

            builder.push("networkDatabase");
            this.networkDatabaseEnabled = builder
                    .comment("Enable shared PostgreSQL-backed global hologram leaderboards.")
                    .translation("configured.cobblemon_leaderboards.network_database.enabled")
                    .define("enabled", false);
            this.networkDatabaseJdbcUrl = builder
                    .comment("PostgreSQL JDBC URL.")
                    .translation("configured.cobblemon_leaderboards.network_database.jdbc_url")
                    .define("jdbc_url", "jdbc:postgresql://localhost:5432/cobblemon_leaderboards");
            this.networkDatabaseUsername = builder
                    .comment("PostgreSQL username.")
                    .translation("configured.cobblemon_leaderboards.network_database.username")
                    .define("username", "");
            this.networkDatabasePassword = builder
                    .comment("PostgreSQL password.")
                    .translation("configured.cobblemon_leaderboards.network_database.password")
                    .define("password", "");
            this.networkDatabaseServerId = builder
                    .comment("Unique server id used for network heartbeat and writes.")
                    .translation("configured.cobblemon_leaderboards.network_database.server_id")
                    .define("server_id", "server_1");
            this.networkDatabaseRefreshSeconds = builder
                    .comment("How often global caches refresh from PostgreSQL, in seconds.")
                    .translation("configured.cobblemon_leaderboards.network_database.refresh_seconds")
                    .defineInRange("refresh_seconds", NetworkDatabaseConfig.DEFAULT_REFRESH_SECONDS, NetworkDatabaseConfig.MIN_REFRESH_SECONDS, 3600);
            builder.pop();
        }

    }
}
