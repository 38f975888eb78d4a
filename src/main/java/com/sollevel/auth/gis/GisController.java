package com.sollevel.auth.gis;

import com.sollevel.auth.AuthController;

/**
 * An AuthController that logs in through a GIS (WISPr style) gateway.
 */
public interface GisController extends AuthController
{
}
