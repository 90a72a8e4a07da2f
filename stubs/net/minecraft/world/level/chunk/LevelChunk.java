// Stand-in for Minecraft's LevelChunk: a loaded 16x16 column of a level, identified by its chunk coordinates.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private final int x;
    private final int z;

    public LevelChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    @Override
    public String toString() {
        return "LevelChunk[" + x + ", " + z + "]";
    }
}
