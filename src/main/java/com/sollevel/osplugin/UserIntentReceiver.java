package com.sollevel.osplugin;

/**
 * Receives the user background/foreground switches. Nothing in the SDK acts on them yet, so they
 * are only logged (by OsEventReceiver).
 */
class UserIntentReceiver extends OsEventReceiver
{
}
