/*
 * Keeps three CobbleDollars figures per player in the overworld's saved data: a running total of
 * balance increases, the last balance seen and the highest balance seen. Callers pass each
 * observed balance to observeBalance, which updates the maps and marks the data dirty when the
 * total or the last balance changes, so the game later writes it through save. load rebuilds the
 * maps from that same tag layout, and get fetches or creates the one instance stored under
 * STORAGE_KEY, so every caller on a server shares the same maps.
 */
package net.alrinix.cobblemonleaderboards.stats;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class CobbleDollarsPeakSavedData extends SavedData {
    private static final String STORAGE_KEY = "cobblemon_leaderboards_cobbledollars_peaks";

    /**
     * The first positive balance seen, plus every later increase; a balance drop never lowers it.
     * Example: balances 500, 300, 450 give 500 + 150 = 650.
     */
    private final Map<UUID, BigInteger> totals = new HashMap<>();
    /**
     * Baseline for the next delta; without it, a later observation could not tell how much the
     * balance rose.
     */
    private final Map<UUID, BigInteger> lastKnownBalances = new HashMap<>();
    private final Map<UUID, BigInteger> highestBalances = new HashMap<>();

    public BigInteger getTotal(UUID playerUuid) {
        return totals.get(playerUuid);
    }

    public BigInteger getPeakBalance(UUID playerUuid) {
        return highestBalances.get(playerUuid);
    }

    /**
     * Returns the union of all three key sets, because a player can appear in only some maps; a
     * first balance of zero, for example, leaves no total entry.
     */
    public Set<UUID> getTrackedPlayers() {
        Set<UUID> tracked = new HashSet<>(totals.keySet());
        tracked.addAll(lastKnownBalances.keySet());
        tracked.addAll(highestBalances.keySet());
        return tracked;
    }

    /**
     * Returns the player's total after this observation, or null if no total exists yet. A null
     * UUID, a null balance or a negative balance is ignored and returns null without touching any
     * map.
     */
    public BigInteger observeBalance(UUID playerUuid, BigInteger currentBalance) {
        if (playerUuid == null || currentBalance == null || currentBalance.signum() < 0) {
            return null;
        }

        BigInteger previousBalance = lastKnownBalances.get(playerUuid);
        BigInteger total = totals.get(playerUuid);

        // First sighting of this player: the balance becomes the baseline, and no delta exists
        // yet.
        if (previousBalance == null) {
            lastKnownBalances.put(playerUuid, currentBalance);
            highestBalances.merge(playerUuid, currentBalance, (left, right) -> right.compareTo(left) > 0 ? right : left);
            // A zero first balance with no stored total records the baseline but creates no total,
            // so the player only gets a total after the first increase.
            if (currentBalance.signum() <= 0 && total == null) {
                return null;
            }
            if (total == null) {
                total = currentBalance;
                totals.put(playerUuid, total);
                setDirty();
            }
            return total;
        }

        // Example: previous 300, current 450 gives a delta of 150, which is added to the total
        // below; previous 500, current 300 gives a delta of -200, which only moves the baseline.
        BigInteger delta = currentBalance.subtract(previousBalance);
        boolean changed = false;

        if (!currentBalance.equals(previousBalance)) {
            lastKnownBalances.put(playerUuid, currentBalance);
            changed = true;
        }

        // The merge keeps the larger of the stored peak and the current balance, so a peak never
        // goes down.
        highestBalances.merge(playerUuid, currentBalance, (left, right) -> right.compareTo(left) > 0 ? right : left);

        if (delta.signum() > 0) {
            // A missing total here means the first balance was zero, so counting starts from zero.
            BigInteger nextTotal = (total == null ? BigInteger.ZERO : total).add(delta);
            totals.put(playerUuid, nextTotal);
            setDirty();
            return nextTotal;
        }

        if (changed) {
            setDirty();
        }

        return total;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag players = new ListTag();

        for (UUID playerUuid : getTrackedPlayers()) {
            CompoundTag playerTag = new CompoundTag();
            playerTag.putUUID("uuid", playerUuid);

            BigInteger total = totals.get(playerUuid);
            BigInteger lastKnownBalance = lastKnownBalances.get(playerUuid);
            BigInteger highestBalance = highestBalances.get(playerUuid);

            if (total != null) {
                playerTag.putString("total", total.toString());
            }
            if (lastKnownBalance != null) {
                playerTag.putString("lastKnownBalance", lastKnownBalance.toString());
            }
            if (highestBalance != null) {
                playerTag.putString("highestBalance", highestBalance.toString());
            }

            players.add(playerTag);
        }

        tag.put("players", players);

        return tag;
    }

    /**
     * Entries without a UUID are skipped. When a newer key is absent, a "peak" value fills that
     * map instead. A malformed number stops reading that player's remaining fields, but keeps the
     * fields already parsed and moves on to the next player.
     */
    public static CobbleDollarsPeakSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        CobbleDollarsPeakSavedData data = new CobbleDollarsPeakSavedData();
        // A missing list reads as empty.
        ListTag players = tag.getList("players", Tag.TAG_COMPOUND);

        for (int index = 0; index < players.size(); index++) {
            CompoundTag playerTag = players.getCompound(index);
            if (!playerTag.hasUUID("uuid")) {
                continue;
            }

            UUID playerUuid = playerTag.getUUID("uuid");
            try {
                if (playerTag.contains("total")) {
                    data.totals.put(playerUuid, new BigInteger(playerTag.getString("total")));
                } else if (playerTag.contains("peak")) {
                    data.totals.put(playerUuid, new BigInteger(playerTag.getString("peak")));
                }

                if (playerTag.contains("lastKnownBalance")) {
                    data.lastKnownBalances.put(playerUuid, new BigInteger(playerTag.getString("lastKnownBalance")));
                } else if (playerTag.contains("peak")) {
                    data.lastKnownBalances.put(playerUuid, new BigInteger(playerTag.getString("peak")));
                }

                if (playerTag.contains("highestBalance")) {
                    data.highestBalances.put(playerUuid, new BigInteger(playerTag.getString("highestBalance")));
                } else if (playerTag.contains("peak")) {
                    data.highestBalances.put(playerUuid, new BigInteger(playerTag.getString("peak")));
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return data;
    }

    public static CobbleDollarsPeakSavedData get(MinecraftServer server) {
        // computeIfAbsent returns the cached instance, loads it with load if it exists on disk, or
        // builds an empty one with the constructor.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        CobbleDollarsPeakSavedData::new,
                        CobbleDollarsPeakSavedData::load,
                        // The mod's own data passes no fixer type, so no game data fix runs on it.
                        null
                ),
                STORAGE_KEY
        );
    }
}
