// Stand-in for android-gif-drawable (pl.droidsonroids.gif, native only upstream): shows a GIF resource
// through the platform's decoder (animated where the platform animates it, else its first frame).
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class GifDrawable extends DrawableWrapper implements Animatable {

    public GifDrawable(Resources res, int id) {
        super(decode(res, id));
    }

    private static Drawable decode(Resources res, int id) {
        try {
            return ImageDecoder.decodeDrawable(ImageDecoder.createSource(res, id));
        } catch (Exception | LinkageError e) {
            return res.getDrawable(id, null);
        }
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }
}
