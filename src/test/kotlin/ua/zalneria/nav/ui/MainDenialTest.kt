/*
 * Starts MainActivity under the real NavApp application and answers its first permission request
 * by denying every permission. It then checks that the screen offers to ask again and that the
 * permission button opens the app's details settings.
 */
package ua.zalneria.nav.ui

import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.zalneria.nav.NavApp
import ua.zalneria.nav.R

@Config(application = NavApp::class)
class MainDenialTest : ScreenTest() {
    @Test fun aPermanentDenialSendsTheButtonToAppSettings() {
        // setup() takes the activity through to resumed, which issues the permission request read
        // below.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The request from the start is denied at once, as the system does once "don't ask again" is set.
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        text { it == activity.getString(R.string.perm_again) }
        click(R.string.perm_button)
        // check fails with IllegalStateException if the started activity's action is not the app
        // details settings.
        check(await { shadowOf(activity).nextStartedActivity }.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    }
}
