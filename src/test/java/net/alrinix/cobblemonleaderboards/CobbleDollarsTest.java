package net.alrinix.cobblemonleaderboards;

import static net.alrinix.cobblemonleaderboards.StatisticsTest.create;
import static net.alrinix.cobblemonleaderboards.StatisticsTest.map;
import static net.alrinix.cobblemonleaderboards.StatisticsTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11, CobbleDollars: live balances, account files of offline players, and the all-time tracking. */
class CobbleDollarsTest {
    @Test
    void balancesLiveFromAccountFileAndTracked(@TempDir Path dir) {
        HostSession s = new HostSession(dir, true);
        // CashOff's balance is left in its account file; CashOn's is read live at each refresh.
        s.run("join CashOff", "money 2500000", "leave CashOff", "join CashOn");
        create(s, "money_current", "money_all_time", "money_max_all_time");
        // Earned all-time adds every rise (500,000 + 1,700,000); highest keeps the top balance.
        s.run("money 500000", "/leaderboard refresh", "money 200000", "/leaderboard refresh", "money 1900000", "/leaderboard refresh",
                "money 100000");
        // The final 100,000 comes after the last refresh yet shows in the balance, as CashOn is
        // read live. A drop is no rise, so earned stays 2,200,000 and the highest stays 1,900,000.
        assertEquals(map("CobbleDollars Balance", "#1 CashOff : 2,500,000, #2 CashOn : 100,000",
                "CobbleDollars Earned All-Time", "#1 CashOff : 2,500,000, #2 CashOn : 2,200,000",
                "CobbleDollars Highest Balance All-Time", "#1 CashOff : 2,500,000, #2 CashOn : 1,900,000"), read(s));
    }
}
