/*
 * One version entry, defaulting to the largest build number and mandatory.
 */
package com.pridevo.unifi.domain

class Version {

    var buildNumber = Integer.MAX_VALUE

    var mandatory = true
}
