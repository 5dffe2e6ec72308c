package com.alroza.data

import java.time.ZoneId

/**
 * Fixed zone for date math, independent of the device zone.
 */
val ZONA_RD: ZoneId = ZoneId.of("America/Santo_Domingo")
