package no.callelor.feature.map.mapfeatures.geometry

/** Stand-in for the map module's geometry mapper; PageItemBuilder only takes it. */
class GeometryCommonMapper
