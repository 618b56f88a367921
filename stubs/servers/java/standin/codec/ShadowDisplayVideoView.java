// Stand-in for a device's display surface under a VideoView (a Robolectric shadow of VideoView): a VideoView is a
// SurfaceView, and Robolectric casts a SurfaceView's shadow to the one set for SurfaceView (ShadowDisplaySurfaceView).
// The platform's VideoView runs over it; with no surface created on the host it opens no player, as Robolectric's own
// VideoView shadow plays nothing either.
package standin.codec;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowDisplayVideoView extends ShadowDisplaySurfaceView {
}
