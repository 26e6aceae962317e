// Stand-in for the phone's screen-capture consent screen, which Robolectric does not have. agree()
// gives the result data that the screen returns when the user agrees: a media projection token that
// starts and stops as the system's does. The plug-in's jar leaves this class out.
package systemui;

import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public final class ScreenCaptureConsent {

    /** MediaProjection's rule that a callback is registered before capture starts. */
    private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

    private ScreenCaptureConsent() {
    }

    public static Intent agree(Context context) {
        // A phone holds only apps that target SDK 34 or more to the callback rule; Robolectric holds
        // every app to it.
        final boolean requiresCallback = context.getApplicationInfo().targetSdkVersion >= 34;
        final Compatibility.BehaviorChangeDelegate system = Compatibility.getBehaviorChangeDelegate();
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId == MEDIA_PROJECTION_REQUIRES_CALLBACK ? requiresCallback : system.isChangeEnabled(changeId);
            }
        });
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token().asBinder());
    }

    /** The projection token: valid until stopped, when it tells the projection so. */
    private static final class Token extends Binder implements IMediaProjection {
        private IMediaProjectionCallback callback;
        private boolean stopped;

        Token() {
            attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            stopped = true;
            if (callback != null) {
                callback.onStop();
            }
        }

        @Override
        public boolean isValid() {
            return !stopped;
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
