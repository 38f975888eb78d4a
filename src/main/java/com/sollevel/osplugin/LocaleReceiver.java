package com.sollevel.osplugin;

/**
 * Receives locale changes. Nothing in the SDK acts on them yet, so they are only logged (by
 * OsEventReceiver).
 */
class LocaleReceiver extends OsEventReceiver
{
}
