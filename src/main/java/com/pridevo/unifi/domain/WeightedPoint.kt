package com.pridevo.unifi.domain

/**
 * One heat-map point from the heat-map server: a position and its weight.
 */
class WeightedPoint {
    var lat = 0.0

    var lng = 0.0

    var weight = 0.0
}
