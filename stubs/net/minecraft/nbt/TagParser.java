// Stand-in for Minecraft's TagParser: reads SNBT text (as written by the tags' toString) back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern FLOAT = Pattern.compile(
            "[-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?|[-+]?(?:NaN|Infinity)");

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipWhitespace();
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.pos < text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        return typedUnquoted(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skipWhitespace();
            String key = readKey();
            skipWhitespace();
            expect(':');
            tag.put(key, readValue());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';') {
            char kind = text.charAt(pos);
            // Only int arrays are read here, and [B; or [L; throws. Minecraft's TagParser also
            // reads byte arrays and long arrays.
            if (kind != 'I') throw error("Unsupported array type " + kind);
            pos += 2;
            return readIntArray();
        }
        ListTag list = new ListTag();
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            int start = pos;
            Tag value = readValue();
            if (!list.add(value)) {
                pos = start;
                throw error("Can't insert a tag of type " + value.getId() + " into a list of type " + list.getElementType());
            }
            skipWhitespace();
            if (peek() == ',') {
                pos++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private IntArrayTag readIntArray() throws CommandSyntaxException {
        List<Integer> values = new ArrayList<>();
        skipWhitespace();
        if (peek() != ']') {
            while (true) {
                skipWhitespace();
                String token = readUnquoted();
                if (!INT.matcher(token).matches()) throw error("Expected an int, got " + token);
                try {
                    values.add(Integer.parseInt(token));
                } catch (NumberFormatException e) {
                    throw error("Int out of range: " + token);
                }
                skipWhitespace();
                if (peek() == ',') {
                    pos++;
                    continue;
                }
                break;
            }
        }
        expect(']');
        int[] ints = new int[values.size()];
        for (int i = 0; i < ints.length; i++) ints[i] = values.get(i);
        return new IntArrayTag(ints);
    }

    private String readKey() throws CommandSyntaxException {
        char c = peek();
        return (c == '"' || c == '\'') ? readQuoted() : readUnquoted();
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\') {
                if (pos >= text.length()) break;
                char escaped = text.charAt(pos++);
                if (escaped != '\\' && escaped != '"' && escaped != '\'') {
                    pos--;
                    throw error("Invalid escape sequence \\" + escaped);
                }
                out.append(escaped);
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() throws CommandSyntaxException {
        int start = pos;
        while (pos < text.length() && isUnquotedChar(text.charAt(pos))) pos++;
        if (pos == start) throw error("Expected value");
        return text.substring(start, pos);
    }

    private static boolean isUnquotedChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Numbers by their suffix, true/false as bytes, anything else as a plain string. */
    private static Tag typedUnquoted(String token) {
        try {
            char last = token.charAt(token.length() - 1);
            String body = token.substring(0, token.length() - 1);
            switch (last) {
                case 'b', 'B' -> {
                    if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body));
                }
                case 'l', 'L' -> {
                    if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body));
                }
                case 'f', 'F' -> {
                    if (FLOAT.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body));
                }
                // Plain decimals and the d and s suffixes have no case here, so 1.5, 1.5d and 3s
                // become string tags. Minecraft's TagParser reads them as double, double and short
                // tags.
                default -> {
                    if (INT.matcher(token).matches()) return IntTag.valueOf(Integer.parseInt(token));
                }
            }
        } catch (NumberFormatException ignored) {
            // Out-of-range numbers are kept as strings.
        }
        if (token.equals("true")) return ByteTag.valueOf(true);
        if (token.equals("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(token);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (peek() != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private CommandSyntaxException error(String message) {
        int from = Math.max(0, pos - 10);
        return new CommandSyntaxException(message + " at position " + pos + ": ..." + text.substring(from, Math.min(text.length(), pos)) + "<--[HERE]");
    }
}
