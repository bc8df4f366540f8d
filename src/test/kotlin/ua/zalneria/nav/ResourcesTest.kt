/*
 * Robolectric tests that read R.string.lang_code under a device locale qualifier, to show which
 * resource folder supplies it.
 */
package ua.zalneria.nav

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private fun langCode() = ApplicationProvider.getApplicationContext<Application>().getString(R.string.lang_code)

    /** values/ is the baseline: a Ukrainian device (no values-uk) gets it. */
    @Test @Config(qualifiers = "uk") fun ukrainianIsTheBaseline() = assertEquals("uk", langCode())

    /**
     * An English locale gets a folder whose lang_code is "en".
     */
    @Test @Config(qualifiers = "en") fun englishUnderAnEnglishLocale() = assertEquals("en", langCode())
}
