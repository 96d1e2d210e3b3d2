/*
 * Starts MainActivity under Robolectric the way a tap on the launcher icon would. Before building
 * the activity, launch marks the advertising id service action as unbindable and creates the
 * Firebase and Facebook init providers. Tests pass in launcherIntent() as it is or with extras
 * added, and get back a controller whose activity is already set up.
 */
package au.org.evvorix.watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Android's part in starting the app, which Robolectric leaves out.
final class AppHost {

    private static final String PACKAGE = BuildConfig.APPLICATION_ID;

    /**
     * Names MainActivity explicitly under the build's application id, so tests can add extras to
     * this intent and it still reaches that activity.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(PACKAGE, PACKAGE + ".MainActivity");
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // no Play services here: their advertising id service answers at once that it can't bind
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // the manifest's init providers, which Android starts before any activity
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, PACKAGE + ".FacebookInitProvider");
        // setup() runs create, start, postCreate, resume and visible, so the returned activity has
        // already done its first load.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
