// Stand-in for Minecraft's DataFixTypes: the data-upgrade category handed to SavedData.Factory (only LEVEL is used).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
