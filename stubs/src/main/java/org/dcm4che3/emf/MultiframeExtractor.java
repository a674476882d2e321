// Stands in for dcm4che3's org.dcm4che3.emf.MultiframeExtractor: makes a single-frame data set from one
// frame of a multi-frame (enhanced) image: the top-level attributes without the functional group
// sequences, the contents of the frame's Shared and Per-frame Functional Group macros moved to the top
// level, a new SOP Instance UID, the legacy SOP class for enhanced CT/MR and the pixel data of that
// frame only (a slice of the file reference or of the fragments, nothing is decoded).
package org.dcm4che3.emf;

import java.util.HashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.BulkData;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;

public class MultiframeExtractor {

    private static final Map<String, String> LEGACY_SOP_CLASSES = new HashMap<>();

    static {
        LEGACY_SOP_CLASSES.put(UID.EnhancedCTImageStorage, UID.CTImageStorage);
        LEGACY_SOP_CLASSES.put(UID.EnhancedMRImageStorage, UID.MRImageStorage);
    }

    public Attributes extract(Attributes emf, int frame) {
        int frames = emf.getInt(Tag.NumberOfFrames, 1);
        if (frame < 0 || frame >= frames) {
            throw new IndexOutOfBoundsException("frame " + frame + " of " + frames);
        }
        Attributes dest = new Attributes();
        for (int tag : emf.tags()) {
            if (tag != Tag.NumberOfFrames && tag != Tag.SharedFunctionalGroupsSequence
                    && tag != Tag.PerFrameFunctionalGroupsSequence && tag != Tag.PixelData) {
                copyElement(emf, dest, tag);
            }
        }
        addFunctionalGroup(dest, emf.getNestedDataset(Tag.SharedFunctionalGroupsSequence));
        addFunctionalGroup(dest, emf.getNestedDataset(Tag.PerFrameFunctionalGroupsSequence, frame));

        String cuid = emf.getString(Tag.SOPClassUID);
        String legacy = cuid != null ? LEGACY_SOP_CLASSES.get(cuid) : null;
        if (legacy != null) {
            dest.setString(Tag.SOPClassUID, VR.UI, legacy);
        }
        dest.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        dest.setInt(Tag.InstanceNumber, VR.IS, frame + 1);

        Object pixelData = emf.getValue(Tag.PixelData);
        VR pixelVR = emf.getVR(Tag.PixelData);
        if (pixelData instanceof Fragments) {
            dest.setValue(Tag.PixelData, pixelVR, frameFragments((Fragments) pixelData, frame, frames));
        } else if (pixelData != null) {
            int frameLength = emf.getInt(Tag.Rows, 0) * emf.getInt(Tag.Columns, 0)
                    * emf.getInt(Tag.SamplesPerPixel, 1) * (emf.getInt(Tag.BitsAllocated, 8) / 8);
            if (pixelData instanceof BulkData) {
                BulkData bd = (BulkData) pixelData;
                dest.setValue(Tag.PixelData, pixelVR, new BulkData(bd.getFile(),
                        bd.offset() + (long) frame * frameLength, frameLength, bd.bigEndian()));
            } else {
                byte[] src = (byte[]) pixelData;
                byte[] b = new byte[frameLength];
                System.arraycopy(src, frame * frameLength, b, 0, frameLength);
                dest.setValue(Tag.PixelData, pixelVR, b);
            }
        }
        return dest;
    }

    private static void copyElement(Attributes src, Attributes dest, int tag) {
        Object value = src.getValue(tag);
        if (value instanceof Sequence) {
            Sequence seq = dest.newSequence(tag, ((Sequence) value).size());
            for (Attributes item : (Sequence) value) {
                seq.add(new Attributes(item));
            }
        } else {
            dest.setValue(tag, src.getVR(tag), value);
        }
    }

    /** The items of the macro sequences of a functional group go to the top level. */
    private static void addFunctionalGroup(Attributes dest, Attributes group) {
        if (group == null) {
            return;
        }
        for (int macroTag : group.tags()) {
            Sequence macro = group.getSequence(macroTag);
            if (macro == null || macro.isEmpty()) {
                copyElement(group, dest, macroTag);
                continue;
            }
            Attributes item = macro.get(0);
            for (int tag : item.tags()) {
                copyElement(item, dest, tag);
            }
        }
    }

    /** Basic offset table (empty) and the fragments of one frame. */
    private static Fragments frameFragments(Fragments src, int frame, int frames) {
        Fragments dest = new Fragments(src.vr(), src.bigEndian(), 2);
        dest.add(new byte[0]);
        int n = src.size() - 1;
        if (n == frames) {
            dest.add(src.get(frame + 1));
        } else if (frames == 1) {
            dest.addAll(src.subList(1, src.size()));
        } else {
            throw new UnsupportedOperationException("cannot assign " + n + " fragments to " + frames + " frames");
        }
        return dest;
    }
}
