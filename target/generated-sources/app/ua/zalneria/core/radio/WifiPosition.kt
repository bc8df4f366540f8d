package ua.zalneria.core.radio

import ua.zalneria.core.model.RadioFix

/** Active Wi-Fi position together with the time of the fix that established it. */
data class WifiPosition(val fix: RadioFix, val evidenceAt: Long)
