package ua.zalneria.nav.car

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * The Android Auto entry point declared in the manifest: each car connection gets a
 * [NavCarSession]. Only the hosts in the car library's allowlist may bind.
 */
class NavCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator =
        HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build()

    override fun onCreateSession(): Session = NavCarSession()
}
