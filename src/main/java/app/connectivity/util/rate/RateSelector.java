package app.connectivity.util.rate;

/** How a rate map entry charges a session: by connect time or by data volume. */
public enum RateSelector {
  Time,
  Volume
}
