/*
 * Writes frames to bytes and reads them back to check that data nested beyond the depth limit
 * still lets the reader reach the frames written after it.
 */
package com.melnevex.tech.computer.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Frames as a network card stores and sends them: what the writer writes, the reader reads back. */
class FrameCodecTest {
    @Test
    void dataNestedToTheDepthLimitComesBackAndSoDoTheFramesAfterIt() {
        // The innermost of seventeen lists sits at depth 16; its value, past the limit, is written
        // as null.
        Object deep = new ArrayList<>(List.of(1.0));
        // One inner list plus sixteen wrappings makes seventeen lists in all.
        for (int i = 0; i < 16; i++) deep = new ArrayList<>(List.of(deep));
        List<Frame> sent = List.of(new Frame("a", "hw-a", "b", 7, 7, deep, 0),
                new Frame("a", "hw-a", "b", 7, 7, "after", 0));

        // Both frames share one byte stream, so the second is found only if reading the too-deep
        // first frame leaves the reader at that frame's end.
        List<Frame> read = FrameCodec.frames(FrameCodec.bytes(sent));

        assertEquals(2, read.size());
        assertEquals("after", read.get(1).data());
    }
}
