// Stands in for dcm4che3's org.dcm4che3.data.Fragments: the items of encapsulated pixel data (basic
// offset table first); each item is a byte[] or a BulkData reference.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    private final VR vr;
    private final boolean bigEndian;

    public Fragments(VR vr, boolean bigEndian, int initialCapacity) {
        super(initialCapacity);
        this.vr = vr;
        this.bigEndian = bigEndian;
    }

    public VR vr() {
        return vr;
    }

    public boolean bigEndian() {
        return bigEndian;
    }
}
