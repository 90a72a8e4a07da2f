package net.alrinix.cobblemonleaderboards;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import leaderboardhost.LeaderboardHost;

/**
 * Drives the host console the way a user does, line by line, with unpaced ticks, and keeps what
 * it printed.
 */
final class HostSession {
    final Path dir;
    final LeaderboardHost host;
    private final List<String> output = new ArrayList<>();

    HostSession(Path dir, boolean cobbleDollars) {
        this.dir = dir;
        // Every line the host prints is appended to output.
        this.host = new LeaderboardHost(dir, cobbleDollars, 0, output::add);
    }

    HostSession(Path dir) {
        this(dir, false);
    }

    /** Runs the lines and returns what they printed, one entry per printed line. */
    List<String> run(String... lines) {
        // Only the lines printed during this call are returned.
        int from = output.size();
        for (String line : lines) {
            host.execute(line);
        }
        // Copied because subList is a view, which later output would invalidate.
        return List.copyOf(output.subList(from, output.size()));
    }

    /** Runs the lines and returns what they printed as one text. */
    String text(String... lines) {
        return String.join("\n", run(lines));
    }
}
