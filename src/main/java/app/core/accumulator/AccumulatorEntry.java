/*
 * A named leaf value of an accumulator tree, kept as text and rendered as one XML element.
 */
package app.core.accumulator;

/** A key/value leaf of an Accumulator. */
public class AccumulatorEntry extends AccumulatorItem {
    private String value;

    public AccumulatorEntry(String key, String value) {
        super(key);
        this.value = value;
    }

    /**
     * The int is stored as decimal text, so key "n" with 42 renders as <n>42</n>.
     */
    public AccumulatorEntry(String key, int value) {
        this(key, Integer.toString(value));
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value renders as an empty element, such as <k></k>.
        return "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">";
    }
}
