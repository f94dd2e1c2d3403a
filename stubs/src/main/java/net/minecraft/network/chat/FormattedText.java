// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText
package net.minecraft.network.chat;

import java.util.Optional;

/** Text with styles, walked run by run. */
public interface FormattedText {
    /** Takes one styled run; a present result stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    /** Walks the runs, each with its style laid over {@code parent}. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    String getString();

    /** One run of text in one style. */
    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                // Ignores parent and passes the run's own style; Minecraft lays that style over
                // parent with applyTo.
                return consumer.accept(style, text);
            }

            @Override
            public String getString() {
                return text;
            }
        };
    }
}
