/*
 * Stand-in for Android's service binding, where Robolectric is the host: Robolectric builds the app's
 * own PlaybackService, and its binder answers the app's bind requests, so that PlayerHub's
 * MediaController connects to it as on a device.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import androidx.media3.session.MediaSessionService;
import com.pelnevel.player.audio.PlaybackService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {
    private ServiceHost() {}

    /** Starts the service and lets bindService reach it; the returned controller destroys it. */
    public static ServiceController<PlaybackService> bindPlaybackService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, PlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.get().onBind(bind));
        return service;
    }
}
