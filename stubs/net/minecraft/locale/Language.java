// Stand-in for Minecraft's Language: English translations merged from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private static volatile Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    /**
     * Built once from the English files on the classpath and never replaced; Minecraft's client
     * swaps its instance when the selected language or the resource packs reload, and reads
     * translations from the active resource packs.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                current = instance;
                if (current == null) {
                    current = new Language(loadClasspath());
                    instance = current;
                }
            }
        }
        return current;
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    private static Map<String, String> loadClasspath() {
        Set<Path> directories = new LinkedHashSet<>();
        Set<Path> jars = new LinkedHashSet<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        directories.add(Path.of(url.toURI()).toAbsolutePath().normalize());
                    } else if ("jar".equals(url.getProtocol()) && url.openConnection() instanceof JarURLConnection connection) {
                        jars.add(Path.of(connection.getJarFileURL().toURI()).toAbsolutePath().normalize());
                    }
                } catch (IOException | URISyntaxException | RuntimeException ignored) {
                    // A root that cannot be opened contributes nothing.
                }
            }
        } catch (IOException ignored) {
            // No classpath root could be listed: nothing is translated.
        }

        Map<String, String> translations = new HashMap<>();
        for (Path assets : directories) {
            if (!Files.isDirectory(assets)) continue;
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, translations);
                        } catch (IOException ignored) {
                            // An unreadable file contributes nothing.
                        }
                    }
                }
            } catch (IOException ignored) {
                // An unreadable folder contributes nothing.
            }
        }
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                Enumeration<JarEntry> entries = file.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                        try (InputStream in = file.getInputStream(entry)) {
                            read(in, translations);
                        } catch (IOException ignored) {
                            // An unreadable entry contributes nothing.
                        }
                    }
                }
            } catch (IOException ignored) {
                // An unreadable jar contributes nothing.
            }
        }
        return translations;
    }

    private static void read(InputStream in, Map<String, String> translations) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return;
            JsonObject object = root.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Values that are not primitives are skipped silently; Minecraft's loader fails on
                // them instead, and it also rewrites unsupported format specifiers such as %d to
                // %s, which this stub keeps as written.
                if (entry.getValue().isJsonPrimitive()) {
                    translations.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad language file", e);
        }
    }
}
