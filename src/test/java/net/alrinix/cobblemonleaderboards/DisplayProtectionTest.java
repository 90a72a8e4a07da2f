/*
 * Checks that leaderboard display entities turn away interaction and attacks from non-operators
 * only. An operator creates a hologram, and a non-operator's interact and attack at that spot are
 * cancelled with a notice, while the operator's go through. A plain armor stand placed alone at
 * the same spot shows that only display entities are guarded.
 */
package net.alrinix.cobblemonleaderboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: only operators may interact with or attack display entities. */
class DisplayProtectionTest {
    @Test
    void displaysRefuseNonOperatorsOnly(@TempDir Path dir) {
        HostSession s = new HostSession(dir);
        // The "noop" join flag makes DpUser a non-operator.
        s.run("join DpOp", "tp 0.5 64 0.5 180 0", "/leaderboard create dpholo battles_won hologram", "join DpUser noop");
        assertEquals(List.of(
                "[DpUser] Only operators can interact with leaderboard displays.", "* interaction cancelled",
                "[DpUser] Only operators can interact with leaderboard displays.", "* attack cancelled"),
                s.run("interact", "attack"));
        assertEquals(List.of("* interaction allowed", "* attack allowed"), s.run("as DpOp", "interact", "attack"));

        // An armor stand that is not a display is left alone, even for a non-operator.
        ServerLevel level = s.host.server().overworld();
        // The plain stand is placed at the hologram's old spot, and "interact" and "attack" there
        // are allowed even for DpUser.
        ArmorStand plain = new ArmorStand(EntityType.ARMOR_STAND, level);
        plain.setPos(0.5, 64, 0.5);
        level.addFreshEntity(plain);
        assertEquals(List.of("* interaction allowed", "* attack allowed"), s.run("as DpUser", "interact", "attack"));
    }
}
