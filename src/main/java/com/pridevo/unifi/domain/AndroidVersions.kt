/*
 * Wraps a list of Version entries, which must be set before reading.
 */
package com.pridevo.unifi.domain

class AndroidVersions {

    lateinit var versions: List<Version>
}
