/*
 * Renders an Android Auto pane that shows whether navigation is running, the current position mode
 * with an accuracy figure, the car's speed and any camera alert. Each onGetTemplate call reads
 * fresh values from NavHub, Navigation and the session. A coroutine started in init invalidates
 * the screen every 3 seconds, so the car host asks for a new template. While the speed permission
 * is missing, a button requests it and then registers speed and redraws.
 */
package ua.zalneria.nav.car

import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Prefs
import ua.zalneria.nav.engine.NavHub
import ua.zalneria.nav.engine.Navigation
import ua.zalneria.nav.ui.Units
import ua.zalneria.nav.ui.cameraLabel
import ua.zalneria.nav.ui.labelRes

/**
 * Ekran statusu dla Android Auto: tryb pozycji z silnika, prędkość z samochodu
 * (za zgodą) i alert kamery. Odświeżany co 3 s.
 *
 * Prędkość z HW samochodu: ostatnia próbka z sesji, ważna 5 s.
 */
class StatusScreen(
  ctx: CarContext,
  private val session: NavCarSession,
) : Screen(ctx) {
  private val prefs by lazy { Prefs(carContext) }
  init {
    // lifecycleScope is cancelled when the screen's lifecycle is destroyed, which is what ends
    // this otherwise endless refresh loop.
    lifecycleScope.launch {
      while (true) {
        delay(3_000)
        invalidate()
      }
    }
  }

  override fun onGetTemplate(): Template {
    val pb = Pane.Builder()
    val on = NavHub.running.value
    val g = NavHub.guidance.value
    val p = g?.position
    if (!on) {
      pb.addRow(Row.Builder().setTitle(NavHub.str(R.string.car_not_running)).build())
    } else {
      val q = if (p != null) {
        // dokładność tylko dla pozycji z punktem i skończoną sigmą
        val v = p.takeIf { it.pos != null && it.sigmaM.isFinite() }
        // The shown figure is 2.45 times sigmaM rounded to whole units, so a sigmaM of 4 gives 9.8
        // and displays as "±10".
        if (v != null) " · ±" + String.format("%.0f", 2.45 * v.sigmaM) + " " + Units.m else ""
      } else ""
      pb.addRow(Row.Builder().setTitle(NavHub.str(R.string.car_position))
        .addText((p?.let { NavHub.str(it.navMode.labelRes()) } ?: "—") + q).build())
    }
    // A sample that is 5000 ms old or older counts as absent. elapsedRealtime keeps counting
    // through wall-clock changes, so the age stays correct.
    val spd = session.lastSpeed?.takeIf { SystemClock.elapsedRealtime() - session.lastSpeedT < 5_000 }
    val spdTxt = when {
      // Permission is checked first, so without it even a fresh sample is never shown.
      !session.speedGranted() -> NavHub.str(R.string.car_speed_no_permission)
      // Converts m/s to km/h, so a sample of 25 m/s displays as "90".
      spd != null -> String.format("%.0f", spd * 3.6) + " " + Units.kmh
      else -> NavHub.str(R.string.car_speed_waiting)
    }
    pb.addRow(Row.Builder().setTitle(NavHub.str(R.string.car_speed)).addText(spdTxt).build())
    // The camera row appears only while navigation runs and the alerts setting is on. A null alert
    // adds no row.
    if (on && prefs.settings.value.cameraAlerts) (Navigation.cameraAlert.value)?.let {
      pb.addRow(Row.Builder().setTitle(cameraLabel(carContext, it)).build())
    }
    if (!session.speedGranted()) pb.addAction(Action.Builder()
      .setTitle(NavHub.str(R.string.car_allow))
      .setOnClickListener {
        // The callback ignores the granted and rejected lists, so registerSpeed and the redraw run
        // whatever the user chose.
        carContext.requestPermissions(listOf("com.google.android.gms.permission.CAR_SPEED")) { _, _ ->
          session.registerSpeed(); invalidate()
        }
      }.build())
    return PaneTemplate.Builder(pb.build())
      .setTitle(NavHub.str(R.string.app_name))
      .setHeaderAction(Action.APP_ICON)
      .build()
  }
}
