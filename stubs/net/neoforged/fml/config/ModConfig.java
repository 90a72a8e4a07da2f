// Stand-in for NeoForge's ModConfig: a registered config (type, spec, owning mod) and its file name.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    // Host-facing: loads the spec from getFileName() inside the folder (a server's <world>/serverconfig).
    public void load(Path folder) {
        fullPath = folder.resolve(getFileName());
        spec.load(fullPath);
    }

    // Host-facing: reads the same file again (before posting ModConfigEvent.Reloading).
    public void reload() {
        if (fullPath == null) {
            throw new IllegalStateException("Config " + getFileName() + " was never loaded");
        }
        spec.load(fullPath);
    }

    public Path getFullPath() {
        return fullPath;
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
