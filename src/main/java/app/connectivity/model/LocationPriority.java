package app.connectivity.model;

/** How hard LocationClient works for a position: the balanced mode uses the network provider. */
public enum LocationPriority {
    PRIORITY_BALANCED_POWER_ACCURACY
}
