/*
 * Builds a MediaProjection from RESULT_OK alone: resultData is ignored, so a null intent still
 * yields one, unlike Android, which returns null.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the system's screen-capture service, which Robolectric lacks: a granted consent
 * (RESULT_OK) gives a MediaProjection whose displays ShadowScreenCapture feeds.
 */
@Implements(MediaProjectionManager.class)
public class ShadowScreenCaptureService {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(IMediaProjection.class, null));
    }
}
