// Stand-in for Minecraft's Screen: a titled GUI screen, kept only as a type (config screen factory).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }

    protected Screen() {
        this(Component.empty());
    }
}
