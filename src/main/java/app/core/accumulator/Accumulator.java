package app.core.accumulator;

import java.util.ArrayList;
import java.util.List;

/**
 * Named, ordered tree of diagnostic values collected during a connection: leaf entries and
 * child accumulators in the order they were added. toString gives it as XML.
 */
public class Accumulator extends AccumulatorItem implements Cloneable {
    private ArrayList<AccumulatorItem> items = new ArrayList<>();

    public Accumulator(String name) {
        super(name);
    }

    public synchronized List<AccumulatorItem> getList() {
        return items;
    }

    public synchronized void addAccumulator(Accumulator child) {
        if (child != null) items.add(child);
    }

    public synchronized void addLeafAccumulator(AccumulatorEntry entry) {
        if (entry != null) items.add(entry);
    }

    /** Removes every child accumulator with this name. */
    public synchronized void removeAccumulator(String childName) {
        for (int i = items.size() - 1; i >= 0; i--) {
            AccumulatorItem item = items.get(i);
            if (item instanceof Accumulator && item.getName().equals(childName)) items.remove(i);
        }
    }

    /** Replaces the value of the last leaf with the entry's key, or adds the entry. */
    public synchronized void updateLeafAccumulator(AccumulatorEntry entry) {
        if (entry == null) return;
        for (int i = items.size() - 1; i >= 0; i--) {
            AccumulatorItem item = items.get(i);
            if (item instanceof AccumulatorEntry && item.getName().equals(entry.getName())) {
                items.set(i, entry);
                return;
            }
        }
        items.add(entry);
    }

    /** The last child accumulator with this name, or null. */
    public synchronized Accumulator getAccumulator(String childName) {
        for (int i = items.size() - 1; i >= 0; i--) {
            AccumulatorItem item = items.get(i);
            if (item instanceof Accumulator && item.getName().equals(childName)) {
                return (Accumulator) item;
            }
        }
        return null;
    }

    /** Every child accumulator with this name, in the order they were added. */
    public synchronized List<Accumulator> getAllAccumulators(String childName) {
        List<Accumulator> found = new ArrayList<>();
        for (AccumulatorItem item : items) {
            if (item instanceof Accumulator && item.getName().equals(childName)) found.add((Accumulator) item);
        }
        return found;
    }

    public boolean hasChildAccumulator(String childName) {
        return getAccumulator(childName) != null;
    }

    /** The value of the last leaf with this key, or null. */
    public synchronized String getValue(String key) {
        for (int i = items.size() - 1; i >= 0; i--) {
            AccumulatorItem item = items.get(i);
            if (item instanceof AccumulatorEntry && item.getName().equals(key)) {
                return ((AccumulatorEntry) item).getValue();
            }
        }
        return null;
    }

    /** A deep copy: later additions to either tree do not show in the other. */
    @Override
    public synchronized Accumulator clone() {
        Accumulator copy = new Accumulator(name);
        for (AccumulatorItem item : items) {
            copy.items.add(item instanceof Accumulator ? ((Accumulator) item).clone() : item);
        }
        return copy;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("<").append(name).append(">");
        for (AccumulatorItem item : items) sb.append(item);
        return sb.append("</").append(name).append(">").toString();
    }
}
