// Stand-in for Brigadier's CommandSyntaxException: a checked error carrying the message shown for bad command input.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return super.getMessage();
        }
        int at = Math.min(cursor, input.length());
        // Prints all input before the cursor, while Brigadier keeps only the last ten characters,
        // after '...'.
        return super.getMessage() + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}
