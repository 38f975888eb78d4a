package com.sollevel.auth.fhis.data;

/**
 * FHIS login data of one hotspot, as the FhisDatabase hands it out.
 */
public interface FhisDataSource
{
}
