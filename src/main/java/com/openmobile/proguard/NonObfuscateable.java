package com.openmobile.proguard;

/**
 * Marks classes whose names must survive shrinking (their names are used as text).
 */
public interface NonObfuscateable
{
}
