package com.melnevex.magic.glyph;

/** What a glyph does, by its kind: a form finds targets, an effect acts on them, an augment alters either. */
public sealed interface GlyphBehaviour permits EffectBehaviour, FormBehaviour, AugmentBehaviour {
    /** The kind of glyph this behaviour belongs to. */
    Glyph.Kind kind();
}
