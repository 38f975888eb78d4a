package com.sollevel.events;

import android.content.Intent;

/** Something that can be sent as an Intent. */
public interface IntentSource {
    Intent getIntent();
}
