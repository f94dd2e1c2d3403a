package com.melnevex.core.client.ui.window;

/**
 * What a press on window chrome means, derived from the {@link WindowChrome.Hit}
 * and the mouse button. The exhaustive {@code switch} makes the compiler ask,
 * whenever a hit is added, what pressing it does.
 */
enum ChromePress {
    /** Not ours — the press falls through to a child. */
    PASS,
    /** Ours, and deliberately nothing. */
    SWALLOW,
    /** Begin a move drag. */
    MOVE,
    /** Begin a resize drag. */
    RESIZE,
    /** Reset the window's placement. */
    RESET,
    /** Toggle maximise. */
    TOGGLE_MAXIMIZE,
    /** Minimise. */
    MINIMIZE,
    /** Close the window. */
    CLOSE,
    /** Restore from a minimised tab. */
    RESTORE,
    /** Restore from a minimised tab, maximised. */
    RESTORE_MAXIMIZED;

    static final int BUTTONS = 9;

    /** Whether this press is the primary button. */
    static boolean left(int button) {
        // Button numbers here are GLFW's: 0 for the primary and 1 for the secondary button.
        return button == 0;
    }

    /** Whether this press is the secondary button. */
    static boolean right(int button) {
        return button == 1;
    }

    /**
     * What a press means. On the grip, a right press resets and any other
     * non-left press is swallowed; on the title, non-left presses pass through.
     * A left press on either moves, or toggles maximise on a double-click. The
     * other chrome buttons act on a left press only and swallow anything else.
     */
    static ChromePress of(WindowChrome.Hit hit, int button, boolean doubleClick) {
        boolean left = left(button);
        return switch (hit) {
            case GRIP, TITLE -> {
                // A right press only resets on the grip; on the title it falls to the non-left
                // branch and passes through.
                if (right(button) && hit == WindowChrome.Hit.GRIP) {
                    yield RESET;
                } else if (!left) {
                    // The grip is chrome-only, so stray presses on it are swallowed. The title can
                    // overlay content, so its stray presses go to children.
                    yield hit == WindowChrome.Hit.GRIP ? SWALLOW : PASS;
                } else {
                    yield doubleClick ? TOGGLE_MAXIMIZE : MOVE;
                }
            }
            case HANDLE -> left ? RESIZE : SWALLOW;
            case MINIMIZE -> left ? MINIMIZE : SWALLOW;
            case MAXIMIZE -> left ? TOGGLE_MAXIMIZE : SWALLOW;
            case CLOSE -> left ? CLOSE : SWALLOW;
            case RESTORE_TAB -> left ? RESTORE : SWALLOW;
            case RESTORE_TAB_MAX -> left ? RESTORE_MAXIMIZED : SWALLOW;
            // NONE is the only hit that always passes; every button hit swallows presses it does
            // not handle.
            case NONE -> PASS;
        };
    }
}
