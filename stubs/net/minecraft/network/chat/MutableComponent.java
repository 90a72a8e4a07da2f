// Stand-in for Minecraft's MutableComponent: a literal or translatable text with a style and siblings, compared by value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key), args == null ? new Object[0] : args.clone());
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        this.style = this.style.applyFormat(formatting);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formattings) {
        this.style = this.style.applyFormats(formattings);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        // Siblings are deep-copied here, so later changes to an original sibling don't reach the
        // copy. Minecraft's copy only copies the sibling list, so the copy shares the sibling
        // objects.
        MutableComponent copy = new MutableComponent(text, key, args == null ? null : args.clone());
        copy.style = style;
        for (Component sibling : siblings) {
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    private String ownText() {
        if (text != null) return text;
        return format(Language.getInstance().getOrDefault(key), args);
    }

    /** Fills %s and %n$s with the arguments (components by their text); %% is a percent sign. A bad pattern leaves the text as is. */
    private static String format(String template, Object[] args) {
        Matcher matcher = FORMAT.matcher(template);
        StringBuilder out = new StringBuilder();
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(template, last, matcher.start());
            String conversion = matcher.group(2);
            String index = matcher.group(1);
            if ("%".equals(conversion) && index == null) {
                out.append('%');
            } else if ("s".equals(conversion)) {
                int argIndex = index != null ? Integer.parseInt(index) - 1 : next++;
                if (argIndex < 0 || argIndex >= args.length) return template;
                Object arg = args[argIndex];
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            } else {
                return template;
            }
            last = matcher.end();
        }
        out.append(template, last, template.length());
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof MutableComponent other
                && Objects.equals(other.text, text)
                && Objects.equals(other.key, key)
                && Arrays.equals(other.args, args)
                && other.style.equals(style)
                && other.siblings.equals(siblings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    /**
     * Style and siblings are appended after ", " here. Minecraft's MutableComponent puts them in
     * square brackets after the contents, as literal{a}[style=..., siblings=[...]].
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append("literal{").append(text).append('}');
        } else {
            out.append("translation{key='").append(key).append("', args=").append(Arrays.toString(args)).append('}');
        }
        if (!style.isEmpty()) out.append(", style=").append(style);
        if (!siblings.isEmpty()) out.append(", siblings=").append(siblings);
        return out.toString();
    }
}
