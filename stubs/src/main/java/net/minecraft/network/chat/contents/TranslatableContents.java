// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents
package net.minecraft.network.chat.contents;

/** The contents of a translated text: its key and arguments. */
public class TranslatableContents implements net.minecraft.network.chat.ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated text split into runs: the text between placeholders, and the arguments in their places. */
    private java.util.List<net.minecraft.network.chat.FormattedText> decomposedParts = java.util.List.of();

    /** Splits the current translation of the key at its {@code %s} / {@code %1$s} placeholders ({@code %%} is a percent sign). */
    private void decompose() {
        // A key with no translation shows as the key with its arguments in brackets, the stand-in's plain form.
        String text = net.minecraft.locale.Language.getInstance().has(key) || args.length == 0 ? net.minecraft.locale.Language.getInstance().getOrDefault(key)
                : key + "(" + String.join(", ", java.util.Collections.nCopies(args.length, "%s")) + ")";
        java.util.List<net.minecraft.network.chat.FormattedText> parts = new java.util.ArrayList<>();
        StringBuilder run = new StringBuilder();
        int next = 0;
        // Only s and % are matched, so a placeholder such as %d stays literal text here, where
        // Minecraft treats other letters as a format error and shows the key.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([s%])").matcher(text);
        int at = 0;
        while (m.find()) {
            run.append(text, at, m.start());
            at = m.end();
            if (m.group(2).equals("%")) {
                run.append('%');
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!run.isEmpty()) parts.add(net.minecraft.network.chat.FormattedText.of(run.toString(), net.minecraft.network.chat.Style.EMPTY));
            run.setLength(0);
            // An index outside the arguments gives the text null here, where Minecraft treats it
            // as a format error too.
            Object arg = index >= 0 && index < args.length ? args[index] : null;
            parts.add(arg instanceof net.minecraft.network.chat.FormattedText formatted ? formatted
                    : net.minecraft.network.chat.FormattedText.of(String.valueOf(arg), net.minecraft.network.chat.Style.EMPTY));
        }
        run.append(text.substring(at));
        if (!run.isEmpty()) parts.add(net.minecraft.network.chat.FormattedText.of(run.toString(), net.minecraft.network.chat.Style.EMPTY));
        decomposedParts = parts;
    }

    /** The shown text: the runs {@link #decompose} splits the translation into, joined. */
    public String getString() {
        decompose();
        StringBuilder out = new StringBuilder();
        for (net.minecraft.network.chat.FormattedText part : decomposedParts) out.append(part.getString());
        return out.toString();
    }

}
