package ua.zalneria.nav.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ua.zalneria.core.motion.MotionPreference
import ua.zalneria.nav.R
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.Navigation

/** Motion preference picker, showing the effective motion as selected. */
@Composable private fun motionCell(s: State<Settings>, scope: ColumnScope) {
    AjSegmented(listOf(MotionPreference.AUTO, MotionPreference.WALK).map {
        it to stringResource(labelRes(it))
    }, s.value.effectiveMotion) { motion -> set { it.copy(motionPreference = motion) } }
}
@Composable private fun heightCell(s: State<Settings>, scope: ColumnScope) {
    Text(stringResource(R.string.st_height, s.value.heightCm), color = Aj.label, fontSize = 16.sp)
    // toInt truncates the unstepped slider value, e.g. 172.9 becomes 172 cm.
    Slider(s.value.heightCm.toFloat(), { h -> set { it.copy(heightCm = h.toInt()) } },
        valueRange = 140f..205f)
}

/** Vehicle choice, plus the truck's dimensions and weights while a truck is selected. */
@Composable private fun truckGroup(s: State<Settings>, scope: ColumnScope) {
    AjCell { vehicleCell(s, this) }
    if (s.value.truck) {
        truckRow(R.string.truck_height, s.value.truckHeightM, 2.0f..4.8f, 0.05f, Units.m) { settings, v -> settings.copy(truckHeightM = v) }
        truckRow(R.string.truck_weight, s.value.truckWeightT, 3.5f..60f, 0.5f, Units.t) { settings, v -> settings.copy(truckWeightT = v) }
        truckRow(R.string.truck_axle_load, s.value.truckAxleT, 4f..13f, 0.5f, Units.t) { settings, v -> settings.copy(truckAxleT = v) }
        truckRow(R.string.truck_width, s.value.truckWidthM, 2.0f..3.5f, 0.05f, Units.m) { settings, v -> settings.copy(truckWidthM = v) }
        truckRow(R.string.truck_length, s.value.truckLengthM, 5f..25f, 0.5f, Units.m) { settings, v -> settings.copy(truckLengthM = v) }
    }
}

/** Two-wheelers in one row, car and truck in another. */
@Composable private fun vehicleCell(s: State<Settings>, scope: ColumnScope) {
    // Both rows bind the same vehicle value, so only one segment across the two rows appears
    // selected.
    AjSegmented(listOf("bike" to R.string.veh_bike, "scooter" to R.string.veh_scooter,
            "moto" to R.string.veh_moto).map { it.first to stringResource(it.second) },
        s.value.vehicle) { pickVehicle(it) }
    AjSegmented(listOf("car" to R.string.veh_car, "truck" to R.string.veh_truck)
        .map { it.first to stringResource(it.second) },
        s.value.vehicle) { pickVehicle(it) }
}

/** Switches the vehicle and recomputes an active route. */
private fun pickVehicle(mode: String) {
    set { it.copy(vehicle = mode) }
    // Without an active destination there is nothing to recompute, so only the setting changes.
    if (Navigation.ui.value.destination != null) Navigation.reroute()
}

/** One truck parameter: label and formatted value in a row, then a slider snapped to [step];
 *  an active route is recomputed once the slider is released. */
@Composable private fun truckRow(
    @StringRes label: Int, value: Double, range: ClosedFloatingPointRange<Float>, step: Float, unit: String,
    apply: (Settings, Double) -> Settings,
) { AjDivider()
    AjCell {
        Row {
            Text(stringResource(label), modifier = Modifier.weight(1f), color = Aj.label, fontSize = 16.sp)
            // The number of decimals follows the step: 0.05 shows two, 0.5 shows one, and a step
            // of 1 or more shows none. This also hides float error from the snapped product.
            val decimals = if (step < 1f) (if (step < .1f) 2 else 1) else 0
            Text("%.${decimals}f %s".format(value, unit), color = Aj.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Snaps the raw slider value to the nearest multiple of step, e.g. 2.37 with step 0.05
        // gives round(47.4) = 47, so 2.35. The route is recomputed only on release, not on every
        // drag movement.
        Slider(value.toFloat(), { v -> set { st -> apply(st, (Math.round(v / step) * step).toDouble()) } },
            valueRange = range,
            onValueChangeFinished = { if (Navigation.ui.value.destination != null) Navigation.reroute() })
    }
}
