package com.sollevel.demeter;

/**
 * The kind of a Demeter perceptron event (OMDemeterPerceptronEvent). No constant is named anywhere
 * in the code, so the type has none yet.
 */
public enum DemeterEventType {
}
