package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

data class Maneuver(
    val type: ManeuverType,
    val atM: Double,              // дистанція маневру від старту
    val pos: LatLon,              // точка маневру
    val road: String,             // назва дороги після маневру
    val ref: String,              // номер дороги (напр. "М 06")
    val exitRef: String = "",     // номер з'їзду; "" якщо немає
    val exitName: String = "",    // назва з'їзду
    val destination: String = "",     // напрямок руху
    val destinationRef: String = "",  // номер дороги напрямку
    val roundaboutExit: Int = 0,  // номер з'їзду з кільця
    val lanes: List<Lane> = emptyList(), // смуги на підході
    val turnAngleDeg: Double = 0.0,      // кут повороту, градуси
    val roadClass: RoadClass? = null,    // клас дороги
    val urban: Boolean? = null,          // чи в межах населеного пункту
) {
    // Тип дороги на підході до маневру: автомагістраль, місто, поза містом або невідомо.
    val approach: ManeuverRoad get() = when {
        // Motorway classes count as highway whether or not urban is set.
        roadClass == RoadClass.MOTORWAY || roadClass == RoadClass.MOTORWAY_LINK ->
            ManeuverRoad.HIGHWAY
        // This is checked before the trunk rule, so a trunk inside a town is urban.
        urban == true  -> ManeuverRoad.URBAN
        urban == false -> when (roadClass) {
            // Trunk counts as highway only when known to be outside towns. A null urban gives
            // UNKNOWN.
            RoadClass.TRUNK, RoadClass.TRUNK_LINK -> ManeuverRoad.HIGHWAY
            else           -> ManeuverRoad.RURAL
        }
        else -> ManeuverRoad.UNKNOWN
    }
}
