package ua.zalneria.nav

import android.app.Application
import androidx.work.Configuration
import org.maplibre.android.MapLibre
import ua.zalneria.nav.data.AppDb
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.engine.BridgeFeed
import ua.zalneria.nav.engine.CellShare
import ua.zalneria.nav.engine.MockOutput
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.engine.WifiShare

class NavApp : Application(), Configuration.Provider {
    /** WorkManager starts on first use with this configuration, wherever the app runs. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Initialize MapLibre before any map view is created.
        MapLibre.getInstance(this)
        // Long-lived state lives in the hub singleton, not in the service.
        NavHub.init(this, AppDb.create(this), Prefs(this))
        // Runs after NavHub.init, so the hub already exists when navigation loads.
        Navigation.load(this, reason = "запуск")
        // Start the shared feeds once, in the app process.
        BridgeFeed.init(this)
        WifiShare.init(this)
        CellShare.init(this)

        // Runs only after the hub and all three feeds have been initialized.
        NavHub.applySettings()

        // Clean up anything a previous mock-mode run may have left behind.
        MockOutput.cleanup(this)
    }
}
