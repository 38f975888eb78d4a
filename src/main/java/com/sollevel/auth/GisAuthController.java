/*
 * Adds no members of its own; it names the GisController contract within this package.
 */
package com.sollevel.auth;

import com.sollevel.auth.gis.GisController;

public interface GisAuthController extends GisController {
}
