// Stand-in for android-gif-drawable's native library (libpl_droidsonroids_gif.so), which cannot load on the host JVM (a
// Robolectric shadow of GifInfoHandle's calls into it that the app's GIF views reach): a GIF is decoded by glide's
// served gifdecoder, frame by frame into the drawable's bitmap; any other image fails to open with the native library's
// GifIOException, so that the library shows it as a plain drawable. The descriptor of a resource is read here where
// the library hands it on, as Robolectric's Os.dup2 carries out no dup2. Named in robolectric.properties, which
// instruments pl.droidsonroids.gif.
package standin.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.droidsonroids.gif.GifError;
import pl.droidsonroids.gif.GifIOException;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {
    private static final GifBitmapProvider BITMAPS = new GifBitmapProvider(new BitmapPoolAdapter());
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, StandardGifDecoder> GIFS = new ConcurrentHashMap<>();
    /** handle → the loops shown */
    private static final Map<Long, Integer> LOOPS = new ConcurrentHashMap<>();

    /** Opens the image from offset on in the descriptor (the descriptor stays open, as its owner closes it). */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor)
            throws GifIOException {
        ByteBuffer data;
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            data = channel.map(FileChannel.MapMode.READ_ONLY, offset, channel.size() - offset);
        } catch (IOException e) {
            throw error(GifError.OPEN_FAILED);
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK) {
            throw error(GifError.NOT_GIF_FILE);
        }
        if (header.getNumFrames() == 0) {
            throw error(GifError.NO_FRAMES);
        }
        long handle = HANDLES.incrementAndGet();
        GIFS.put(handle, new StandardGifDecoder(BITMAPS, header, data));
        LOOPS.put(handle, 0);
        return handle;
    }

    private static GifIOException error(GifError reason) {
        return ReflectionHelpers.callConstructor(GifIOException.class,
                ClassParameter.from(int.class, reason.getErrorCode()), ClassParameter.from(String.class, null));
    }

    @Implementation
    protected static int getWidth(long handle) {
        return GIFS.get(handle).getWidth();
    }

    @Implementation
    protected static int getHeight(long handle) {
        return GIFS.get(handle).getHeight();
    }

    /**
     * Draws the next frame into the buffer and gives how long it is shown, or -1 once the GIF's loops have been
     * shown.
     */
    @Implementation
    protected static long renderFrame(long handle, Bitmap buffer) {
        StandardGifDecoder gif = GIFS.get(handle);
        synchronized (gif) {
            gif.advance();
            Bitmap frame = gif.getNextFrame();
            int[] pixels = new int[frame.getWidth() * frame.getHeight()];
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            buffer.setPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            BITMAPS.release(frame);
            if (gif.getCurrentFrameIndex() == gif.getFrameCount() - 1
                    && LOOPS.merge(handle, 1, Integer::sum) == gif.getTotalIterationCount()) {
                return -1;
            }
            return gif.getNextDelay();
        }
    }

    @Implementation
    protected static void free(long handle) {
        GIFS.remove(handle);
        LOOPS.remove(handle);
    }
}
