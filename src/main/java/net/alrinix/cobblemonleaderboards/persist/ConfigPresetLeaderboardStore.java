/*
 * Loads leaderboard definitions from JSON preset files in a config directory relative to the
 * working directory, one preset per file. readAll lists the directory's .json files in
 * case-insensitive name order, passes each to readFile, and keeps only those that parse, so one
 * broken file is logged and skipped without stopping the rest. readFile settles one dimension and
 * version for the whole file, then builds a definition for each object in its "leaderboards" array
 * through definitionFromJson. Each definition is created with LOCAL scope and the PRESET source
 * type, and carries the file's dimension as its preset id.
 */
package net.alrinix.cobblemonleaderboards.persist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardDefinition;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardScope;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class ConfigPresetLeaderboardStore {
	private ConfigPresetLeaderboardStore() {
	}

	/**
	 * A missing directory gives an empty list. An exception while listing or sorting is logged and
	 * returns what has been collected, which is empty, because readFile catches its own failures.
	 */
	public static List<ConfigPresetFile> readAll() {
		Path dir = configDirectory();
		if (!Files.exists(dir)) {
			return List.of();
		}

		List<ConfigPresetFile> result = new ArrayList<>();
		try (Stream<Path> stream = Files.list(dir)) {
			// Sorting on the lower-cased name gives a fixed load order whatever the filesystem
			// returns, e.g. "B.json" before "c.json".
			List<Path> files = stream
				.filter(Files::isRegularFile)
				.filter(path -> path.getFileName().toString().endsWith(".json"))
				.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
				.toList();

			for (Path file : files) {
				ConfigPresetFile parsed = readFile(file);
				if (parsed != null) {
					result.add(parsed);
				}
			}
		} catch (Exception ex) {
			CobblemonLeaderboards.LOGGER.warn("Failed to read configured preset leaderboards from '{}'.", dir, ex);
		}
		return result;
	}

	/**
	 * Returns null instead of throwing, so that readAll can drop the file. Any exception here,
	 * including one thrown by definitionFromJson for a single entry, rejects the whole file.
	 */
	private static ConfigPresetFile readFile(Path path) {
		try {
			JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonArray array = root.getAsJsonArray("leaderboards");
			if (array == null) {
				throw new IllegalArgumentException("Expected root object with 'leaderboards' array.");
			}

			// A root "dimension" takes precedence. Otherwise a name such as
			// "minecraft__overworld.json" gives "minecraft:overworld". If neither supplies one,
			// the file is rejected.
			String dimension = stringValue(root, "dimension");
			if (dimension == null || dimension.isBlank()) {
				ResourceLocation parsedFileDimension = parseDimensionFromFileName(path.getFileName().toString());
				if (parsedFileDimension != null) {
					dimension = parsedFileDimension.toString();
				}
			}
			if (dimension == null || dimension.isBlank()) {
				throw new IllegalArgumentException("Preset file '" + path.getFileName() + "' is missing 'dimension'.");
			}
			String version = stringValue(root, "version");
			if (version == null || version.isBlank()) {
				version = "1";
			}

			List<LeaderboardDefinition> definitions = new ArrayList<>(array.size());
			// Entries that are not objects are skipped silently, but an object that fails
			// validation throws and discards every entry of the file.
			for (JsonElement element : array) {
				if (!element.isJsonObject()) {
					continue;
				}
				definitions.add(definitionFromJson(element.getAsJsonObject(), dimension, version));
			}

			return new ConfigPresetFile(dimension, version, definitions, path);
		} catch (Exception ex) {
			CobblemonLeaderboards.LOGGER.warn("Failed to parse configured preset leaderboard file '{}'.", path, ex);
			return null;
		}
	}

	/**
	 * presetId is the file-level dimension. It serves both as the fallback dimension for this
	 * entry and as the stored preset id. A blank "key" falls back to "id". An unknown "mode" makes
	 * valueOf throw, while a missing one means BOARD. Style, last refresh time and display
	 * entities start empty.
	 */
	private static LeaderboardDefinition definitionFromJson(JsonObject json, String presetId, String version) {
		String key = stringValue(json, "key");
		if (key == null || key.isBlank()) {
			key = stringValue(json, "id");
		}
		if (key == null || key.isBlank()) {
			throw new IllegalArgumentException("Leaderboard is missing 'key' or 'id'.");
		}

		String dimension = stringValue(json, "dimension");
		if (dimension == null || dimension.isBlank()) {
			dimension = presetId;
		}

		String type = stringValue(json, "type");
		if (type == null || type.isBlank()) {
			throw new IllegalArgumentException("Leaderboard '" + key + "' is missing 'type'.");
		}

		String modeValue = stringValue(json, "mode");
		LeaderboardDefinition.DisplayMode mode = modeValue == null || modeValue.isBlank()
			? LeaderboardDefinition.DisplayMode.BOARD
			: LeaderboardDefinition.DisplayMode.valueOf(modeValue.trim().toUpperCase());

		BlockPos min = parsePos(objectValue(json, "min"), "min");
		BlockPos max = parsePos(objectValue(json, "max"), "max");
		Direction facing = parseDirection(stringValue(json, "facing"), "facing");
		Direction mountedFacing = parseDirection(stringValue(json, "mountedFacing"), "mountedFacing");

		return new LeaderboardDefinition(
			key.trim(),
			dimension.trim(),
			min,
			max,
			facing,
			mountedFacing,
			LeaderboardType.parse(type),
			mode,
			intValue(json, "hologramLineCount", 10),
			null,
			0L,
			new ArrayList<>(),
			LeaderboardScope.LOCAL,
			LeaderboardDefinition.SourceType.PRESET,
			presetId,
			version
		);
	}

	/**
	 * Strips ".json" and splits at the first "__". Both sides must be non-empty, so "__end.json"
	 * and "minecraft__.json" give null. tryParse also yields null for characters a
	 * ResourceLocation rejects.
	 */
	private static ResourceLocation parseDimensionFromFileName(String fileName) {
		String base = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
		int sep = base.indexOf("__");
		if (sep <= 0 || sep + 2 >= base.length()) {
			return null;
		}
		String namespace = base.substring(0, sep);
		String path = base.substring(sep + 2);
		return ResourceLocation.tryParse(namespace + ":" + path);
	}

	/**
	 * Any primitive, including a number or boolean, is returned as text. A missing field, JSON
	 * null, an array or an object gives null.
	 */
	private static String stringValue(JsonObject json, String field) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}

	private static JsonObject objectValue(JsonObject json, String field) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static int intValue(JsonObject json, String field, int defaultValue) {
		JsonElement element = json.get(field);
		return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
	}

	/**
	 * A blank value quietly means north. An unknown name or a vertical direction (up or down) logs
	 * a warning and also becomes north.
	 */
	private static Direction parseDirection(String raw, String field) {
		Direction direction = raw == null || raw.isBlank() ? Direction.NORTH : Direction.byName(raw);
		if (direction == null || !direction.getAxis().isHorizontal()) {
			CobblemonLeaderboards.LOGGER.warn("Invalid {} '{}' in config preset leaderboard file, defaulting to north.", field, raw);
			return Direction.NORTH;
		}
		return direction;
	}

	/**
	 * Throws when the object or any coordinate is missing, or when a coordinate is not numeric.
	 * The caller turns this into rejection of the file.
	 */
	private static BlockPos parsePos(JsonObject json, String field) {
		if (json == null || !json.has("x") || !json.has("y") || !json.has("z")) {
			throw new IllegalArgumentException("Position '" + field + "' must contain x, y and z.");
		}
		return new BlockPos(
			json.get("x").getAsInt(),
			json.get("y").getAsInt(),
			json.get("z").getAsInt()
		);
	}

	/**
	 * The path is relative, so it resolves against the server process's working directory.
	 */
	public static Path configDirectory() {
		return Path.of("config")
			.resolve("cobblemon_leaderboards")
			.resolve("preset_leaderboards");
	}

	/**
	 * presetId holds the dimension string that readFile settled for the file.
	 */
	public record ConfigPresetFile(String presetId, String version, List<LeaderboardDefinition> definitions, Path path) {
	}
}
