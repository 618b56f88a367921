/*
 * Checks VideoFrameBuffer, whose pop shows the oldest frame without removing it until dropOldest,
 * and RingBuffer, which keeps bytes in order and overwrites the oldest once full.
 */
package com.jalvivia.sdk.framecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jalvivia.sdk.frame.VideoFrame;
import com.jalvivia.sdk.utlis.RingBuffer;

import org.junit.Test;

public class FrameQueueTest {

    @Test
    public void theDecoderSeesVideoFramesOldestFirstAndEachOnlyOnce() {
        VideoFrameBuffer buffer = VideoFrameBuffer.getInstance();
        // The buffer is a shared singleton, so earlier contents are cleared first.
        buffer.clear();
        VideoFrame first = new VideoFrame();
        VideoFrame second = new VideoFrame();
        buffer.push(first);
        buffer.push(second);

        assertSame(first, buffer.pop());
        assertEquals(2, buffer.size());
        buffer.dropOldest();
        assertSame(second, buffer.pop());
        buffer.dropOldest();

        // On empty, pop gives null and dropOldest leaves the size at 0.
        assertNull(buffer.pop());
        buffer.dropOldest();
        assertEquals(0, buffer.size());
    }

    @Test
    public void audioRingKeepsOrderAndDropsTheOldestBytesWhenFull() {
        RingBuffer ring = new RingBuffer(4);
        ring.write(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2}, ring.read(2));
        // One byte (3) remains, so four more need five slots in a ring of four: 3 is dropped,
        // leaving 4 to 7.
        ring.write(new byte[]{4, 5, 6, 7});

        assertEquals(4, ring.available());
        assertArrayEquals(new byte[]{4, 5, 6, 7}, ring.read(8));
        assertEquals(0, ring.available());

        // Six bytes written into four slots keep only the last four.
        ring.write(new byte[]{1, 2, 3, 4, 5, 6});
        assertArrayEquals(new byte[]{3, 4, 5, 6}, ring.read(4));
    }
}
