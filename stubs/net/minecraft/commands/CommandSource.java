// Stand-in for Minecraft's CommandSource: whoever receives the feedback of a command (a player or the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
