package com.melnevex.core.space.system;

/**
 * <p>A ring around a body: an annulus between two distances from its centre, with a colour
 * and an opacity.
 */
public record Ring(
        /** Inner and outer edge distances, blocks from the body's centre. */
        double innerBlocks,
        double outerBlocks,
        /** Display colour, 0xRRGGBB. */
        int colourRgb,
        /** Opacity, 0..1. */
        float opacity)
{
    public Ring
    {
        // The negated tests reject NaN as well as zero or inverted edges.
        if (!(innerBlocks > 0) || !(outerBlocks > innerBlocks))
        {
            throw new IllegalArgumentException("a ring needs 0 < inner < outer");
        }
        // Colour is not validated; any int passes.
        if (!(opacity >= 0 && opacity <= 1))
        {
            throw new IllegalArgumentException("opacity runs 0 to 1");
        }
    }

    /** Width of the ring in blocks. */
    public double width()
    {
        return outerBlocks - innerBlocks;
    }
}
