package net.alrinix.cobblemonleaderboards.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alrinix.cobblemonleaderboards.CobblemonLeaderboards;
import net.alrinix.cobblemonleaderboards.event.EventLeaderboardStatus;
import net.alrinix.cobblemonleaderboards.leaderboard.LeaderboardType;
import net.minecraft.network.chat.Component;

/**
 * Resolves the mod's lang keys to English on the server, so players without the mod's client
 * resources still read plain text. Texts come from the bundled en_us.json, read once.
 */
public final class ServerText {
    private static final String LANG_FILE = "assets/" + CobblemonLeaderboards.MOD_ID + "/lang/en_us.json";
    // %s, %1$s and %% as in Minecraft lang strings.
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    /**
     * Filled once, during class initialisation. A missing file leaves the map empty. A read that
     * fails partway keeps the entries read so far, and every other key shows as itself.
     */
    private static final Map<String, String> TEXTS = load();

    private ServerText() {
    }

    public static Component literal(String key, Object... args) {
        return Component.literal(format(text(key), args));
    }

    /**
     * An unknown key comes back as the key itself, as Minecraft shows a missing translation.
     */
    public static String text(String key) {
        return TEXTS.getOrDefault(key, key);
    }

    public static String leaderboardType(LeaderboardType type) {
        // A type without a lang entry falls back to its display name, not to the raw key.
        return TEXTS.getOrDefault(type.translationKey(), type.displayName());
    }

    public static String eventStatus(EventLeaderboardStatus status) {
        return text(status.translationKey());
    }

    /**
     * %s takes the next argument and %2$s a given one; Components give their text. A placeholder
     * without a matching argument is left as written.
     */
    private static String format(String pattern, Object... args) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                // Explicit indexes are 1-based and do not move the running counter. "%2$s %s" with
                // args a, b gives "b a". "%0$s" gives index -1 and stays as written.
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                replacement = index >= 0 && index < args.length ? argText(args[index]) : matcher.group();
            }
            // quoteReplacement stops a $ or \ in the argument text from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    private static Map<String, String> load() {
        Map<String, String> texts = new HashMap<>();
        try (InputStream in = ServerText.class.getClassLoader().getResourceAsStream(LANG_FILE)) {
            if (in == null) {
                CobblemonLeaderboards.LOGGER.warn("Missing {}; server texts will show their keys", LANG_FILE);
                return texts;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // getAsString throws on a value that is not a string. Loading then stops at that
                // entry, and the earlier entries are kept.
                texts.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (Exception e) {
            CobblemonLeaderboards.LOGGER.warn("Could not read {}", LANG_FILE, e);
        }
        return texts;
    }
}
