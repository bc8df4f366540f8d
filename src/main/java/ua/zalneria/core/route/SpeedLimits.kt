package ua.zalneria.core.route

/**
 * Ограничение скорости по умолчанию для ребра, если у графа есть флаги
 * населённых пунктов; иначе null.
 */
fun RoadGraph.defaultSpeedLimit(edge: Int): Int? {
    if (!hasUrbanFlags) return null
    val way = edgeWay(edge)
    val flags = wayFlags(way)
    return defaultSpeedLimit(wayClass(way), flags)
}

/** Явное ограничение maxspeed, а при его отсутствии — значение по умолчанию; null, если нет ни того, ни другого. */
fun RoadGraph.speedLimit(edge: Int, dir: Int): SpeedLimit? {
    val limit = wayMaxspeed(edgeWay(edge), dir)
    // An explicit maxspeed always wins over the class default.
    if (limit > 0) return SpeedLimit(limit, explicit = true)
    val kmh = defaultSpeedLimit(edge) ?: return null
    return SpeedLimit(kmh, explicit = false)
}

/** Ограничение скорости по умолчанию по классу дороги [cls] и флагам пути. */
fun defaultSpeedLimit(cls: RoadClass, flags: Int): Int? {
    val urban = flags and RoadGraph.W_URBAN != 0
    // Living streets get 20 before any flag check, so no flag changes this.
    if (cls == RoadClass.LIVING_STREET) return 20
    if (
        cls == RoadClass.SERVICE || cls == RoadClass.ROAD || cls == RoadClass.TRACK ||
            cls.defaultKmh == 0 ||
            cls.osm.endsWith("_link") ||
            urban && cls == RoadClass.MOTORWAY
    ) return null
    // The urban bit gives 50 on every class not excluded above.
    if (urban) return 50
    if (flags and RoadGraph.W_LIMIT_UNSURE == 0) {
        if (cls == RoadClass.MOTORWAY) return 130
        // Trunk and primary get 110 only when either of the two low bits is set; otherwise 90.
        if (cls == RoadClass.TRUNK || cls == RoadClass.PRIMARY) {
            if (flags and 3 != 0) return 110
        }
        return 90
    }

    return null
}
