// Stand-in for NeoForge's ModConfigSpec: typed values with defaults, backed by a corrected TOML file (night-config).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.neoforged.fml.config.IConfigSpec;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    // Host-facing (through ModConfig.load): reads the file, creating it when absent; every missing,
    // wrong-typed or out-of-range value is set to its default and the corrected file is written back.
    @Override
    public void load(Path file) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .build();
        loaded.load();
        boolean changed = false;
        // Only the spec's own paths are checked and corrected. Keys in the file that no value
        // defines are left untouched, while NeoForge's correction removes them and rewrites the
        // file.
        for (ConfigValue<?> value : values) {
            Object raw = loaded.get(value.path);
            Object valid = raw == null ? null : value.validate(raw);
            if (valid == null) {
                loaded.set(value.path, value.defaultValue);
                changed = true;
            } else if (valid != raw) {
                loaded.set(value.path, valid);
                changed = true;
            }
            if (value.comment != null && !value.comment.equals(loaded.getComment(value.path))) {
                loaded.setComment(value.path, value.comment);
                changed = true;
            }
        }
        if (changed) {
            loaded.save();
        }
        config = loaded;
    }

    public void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save a config that was never loaded");
        }
        config.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;
        private String pendingTranslation;

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            currentPath.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder translation(String key) {
            pendingTranslation = key;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(fullPath(path), defaultValue, min, max);
            String range = "Range: " + min + " ~ " + max;
            pendingComment = pendingComment == null ? range : pendingComment + "\n" + range;
            return add(value);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment == null ? null : " " + pendingComment.replace("\n", "\n ");
            value.translationKey = pendingTranslation;
            pendingComment = null;
            pendingTranslation = null;
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        String comment;
        String translationKey;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        // The loaded value; the default while the config is not loaded.
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || spec.config == null) {
                return defaultValue;
            }
            return (T) spec.config.get(path);
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set " + String.join(".", path) + " before the config is loaded");
            }
            Object valid = validate(value);
            if (valid == null) {
                throw new IllegalArgumentException("Invalid value for " + String.join(".", path) + ": " + value);
            }
            spec.config.set(path, valid);
        }

        // The value to keep for a raw file value (possibly converted), or null when it must be reset.
        Object validate(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Object validate(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            long number = ((Number) raw).longValue();
            // In this stub an out-of-range number is reset to the default, whereas NeoForge's
            // range correction clamps it to the nearer bound. With range 1 ~ 10 and default 5, a
            // file value of 50 becomes 5 here but 10 in NeoForge.
            if (number < min || number > max) {
                return null;
            }
            return raw instanceof Integer ? raw : Integer.valueOf((int) number);
        }
    }
}
