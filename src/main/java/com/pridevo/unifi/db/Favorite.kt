/*
 * A Favorite is a saved copy of an AccessPoint, kept in its own table with the same columns.
 */
package com.pridevo.unifi.db

import androidx.room.Entity
import com.pridevo.unifi.domain.AccessPoint

@Entity
class Favorite : AccessPoint {

    constructor()

    /**
     * countryId and countryName are not copied and stay null.
     */
    constructor(accessPoint: AccessPoint) {
        id = accessPoint.id
        title = accessPoint.title
        city = accessPoint.city
        category = accessPoint.category
        address = accessPoint.address
        type = accessPoint.type
        lat = accessPoint.lat
        lng = accessPoint.lng
        distance = accessPoint.distance
    }

}
