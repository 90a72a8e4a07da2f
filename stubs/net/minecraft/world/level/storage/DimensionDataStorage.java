// Stand-in for Minecraft's DimensionDataStorage: one cached SavedData per name, kept as SNBT in <data folder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final int DATA_VERSION = 3955;

    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        T data;
        Path file = dataFolder.resolve(name + ".dat");
        if (Files.isRegularFile(file)) {
            // This stub reads the file as SNBT text and never uses factory.type(), so no data
            // fixing runs; Minecraft reads compressed NBT and upgrades it by its DataVersion.
            CompoundTag root = read(file);
            data = factory.deserializer().apply(root.getCompound("data"), registries);
        } else {
            data = factory.constructor().get();
        }
        cache.put(name, data);
        return data;
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            root.putInt("DataVersion", DATA_VERSION);
            try {
                Files.createDirectories(dataFolder);
                // Written as SNBT text, where Minecraft writes gzip-compressed binary NBT.
                Files.writeString(dataFolder.resolve(entry.getKey() + ".dat"), root.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Minecraft logs a failed write instead of throwing.
                throw new UncheckedIOException("Could not save data " + entry.getKey(), e);
            }
            data.setDirty(false);
        }
    }

    private static CompoundTag read(Path file) {
        try {
            return TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("Corrupt data file " + file + ": " + e.getMessage(), e);
        }
    }
}
