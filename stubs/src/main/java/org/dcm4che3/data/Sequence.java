// Stands in for dcm4che3's org.dcm4che3.data.Sequence: the items of a sequence (SQ) element; every item
// knows the data set it is nested in (for the Specific Character Set).
package org.dcm4che3.data;

import java.util.ArrayList;
import java.util.Collection;

public class Sequence extends ArrayList<Attributes> {

    private static final long serialVersionUID = 1L;

    private final transient Attributes parent;

    Sequence(Attributes parent, int tag, int initialCapacity) {
        super(Math.max(initialCapacity, 0));
        this.parent = parent;
    }

    public Attributes getParent() {
        return parent;
    }

    @Override
    public boolean add(Attributes item) {
        item.setParent(parent);
        return super.add(item);
    }

    @Override
    public boolean addAll(Collection<? extends Attributes> c) {
        for (Attributes item : c) {
            add(item);
        }
        return !c.isEmpty();
    }
}
