/*
 * Profile-change event reporting an activation: its ActivationType, a boolean result and a bundle
 * flag, all final and set together in the constructor. getResult and isBundle return the flags
 * unchanged.
 */
package com.sollevel.events;

import app.activation.ActivationType;

public class OMActivationEvent extends OMProfileChangeEvent {
    private final ActivationType type;
    private final boolean result;
    private final boolean bundle;

    public OMActivationEvent(ActivationType type, boolean result, boolean bundle) {
        this.type = type;
        this.result = result;
        this.bundle = bundle;
    }

    public boolean getResult() {
        return result;
    }

    public ActivationType getType() {
        return type;
    }

    public boolean isBundle() {
        return bundle;
    }
}
