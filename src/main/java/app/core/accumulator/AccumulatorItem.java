package app.core.accumulator;

/** A named node of an accumulator tree: a leaf entry or a child accumulator. */
public abstract class AccumulatorItem {
    protected final String name;

    protected AccumulatorItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
