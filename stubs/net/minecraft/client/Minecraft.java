// Stand-in for Minecraft's client singleton: the client level the host sets, the font and the render buffers.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The level the client's player is in; null until the host sets it (menus, disconnected). */
    public ClientLevel level;
    public final Font font = new Font();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }
}
