// Stands in for the RSNA CTP class org.rsna.ctp.stdstages.anonymizer.dicom.DICOMAnonymizer: applies a
// DICOM anonymizer script (as read by DAScript) to a DICOM file and writes the result. Written from the
// project's caller (diana.dicom.anonymizer.Anonymizer). Actions of an element rule, following the
// public CTP DICOM anonymizer documentation: @remove(), @empty(), @keep(), @require(), and text that
// may contain @param(@NAME) and @contents(element); an element is named by keyword, ggggeeee,
// (gggg,eeee) or [gggg,eeee]. Rules apply to the top level of the data set; @remove() and @empty() also
// apply inside the items of the sequences that remain. Pixel data and the transfer syntax are kept.
package org.rsna.ctp.stdstages.anonymizer.dicom;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.rsna.ctp.stdstages.anonymizer.AnonymizerStatus;
import org.rsna.ctp.stdstages.anonymizer.IntegerTable;

public class DICOMAnonymizer {

    /**
     * Anonymizes a DICOM file.
     * @param inFile the input file
     * @param outFile the output file (may be the input file)
     * @param cmds the script (DAScript.toProperties())
     * @param lkup the lookup table
     * @param intTable the integer table
     * @param forceIVRLE write the output in Implicit VR Little Endian
     * @param renameToSOPIUID name the output file after its SOP Instance UID (in the folder of outFile)
     * @return the status; not OK with the reason if the file could not be anonymized
     */
    public static AnonymizerStatus anonymize(File inFile, File outFile, Properties cmds, Properties lkup,
            IntegerTable intTable, boolean forceIVRLE, boolean renameToSOPIUID) {
        try {
            Attributes ds;
            String tsuid;
            try (DicomInputStream dis = new DicomInputStream(inFile)) {
                dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.URI);
                ds = dis.readDataset();
                tsuid = dis.getTransferSyntax();
            }
            Attributes original = new Attributes(ds);

            // Element rules, in tag order.
            Map<Integer, String> rules = new TreeMap<>(Integer::compareUnsigned);
            for (String key : cmds.stringPropertyNames()) {
                if (key.startsWith(DAScript.SET)) {
                    rules.put(parseTag(key.substring(DAScript.SET.length())), cmds.getProperty(key));
                }
            }
            for (Map.Entry<Integer, String> rule : rules.entrySet()) {
                apply(ds, rule.getKey(), rule.getValue(), original, cmds);
            }
            removeNested(ds, rules, "T".equals(cmds.getProperty(DAScript.REMOVE + "privategroups")));
            for (int tag : ds.tags()) {
                int group = tag >>> 16;
                if (("T".equals(cmds.getProperty(DAScript.REMOVE + "curves")) && (group & 0xFF01) == 0x5000)
                        || ("T".equals(cmds.getProperty(DAScript.REMOVE + "overlays")) && (group & 0xFF01) == 0x6000)) {
                    ds.remove(tag);
                }
            }

            if (forceIVRLE && !UID.ImplicitVRLittleEndian.equals(tsuid)) {
                if (ds.getValue(Tag.PixelData) instanceof Fragments) {
                    return AnonymizerStatus.error("Encapsulated pixel data cannot be written as Implicit VR Little Endian");
                }
                tsuid = UID.ImplicitVRLittleEndian;
            }
            File target = renameToSOPIUID
                    ? new File(outFile.getAbsoluteFile().getParentFile(), ds.getString(Tag.SOPInstanceUID) + ".dcm")
                    : outFile;
            // Written to a temporary file first: the pixel data are read from inFile while writing.
            File temp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".anon");
            try (DicomOutputStream dos = new DicomOutputStream(temp)) {
                dos.writeDataset(ds.createFileMetaInformation(tsuid), ds);
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                temp.delete();
                return AnonymizerStatus.error("Cannot write " + target);
            }
            return AnonymizerStatus.ok(target.getName());
        } catch (Exception ex) {
            return AnonymizerStatus.error(inFile + ": " + ex);
        }
    }

    /** Applies one element rule to the top level of the data set. */
    private static void apply(Attributes ds, int tag, String action, Attributes original, Properties cmds) {
        VR vr = ds.contains(tag) ? ds.getVR(tag) : ElementDictionary.vrOf(tag, null);
        switch (action.trim()) {
            case "@remove()":
                ds.remove(tag);
                break;
            case "@keep()":
                break;
            case "@empty()":
                ds.setNull(tag, vr);
                break;
            case "@require()":
                if (!ds.contains(tag)) {
                    ds.setNull(tag, vr);
                }
                break;
            default:
                ds.setString(tag, vr, evaluate(action, original, cmds));
        }
    }

    /** @remove() and @empty() inside the items of remaining sequences, and the private groups. */
    private static void removeNested(Attributes ds, Map<Integer, String> rules, boolean privateGroups) {
        if (privateGroups) {
            ds.removePrivateAttributes();
        }
        for (int tag : ds.tags()) {
            Sequence seq = ds.getSequence(tag);
            if (seq == null) {
                continue;
            }
            for (Attributes item : seq) {
                for (Map.Entry<Integer, String> rule : rules.entrySet()) {
                    String action = rule.getValue().trim();
                    if (item.contains(rule.getKey()) && ("@remove()".equals(action) || "@empty()".equals(action))) {
                        apply(item, rule.getKey(), action, null, null);
                    }
                }
                removeNested(item, rules, privateGroups);
            }
        }
    }

    /** Text with @param(@NAME) and @contents(element) calls replaced. */
    private static String evaluate(String action, Attributes original, Properties cmds) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < action.length()) {
            int at = action.indexOf('@', i);
            if (at < 0) {
                sb.append(action, i, action.length());
                break;
            }
            sb.append(action, i, at);
            int open = action.indexOf('(', at);
            int close = action.indexOf(')', at);
            if (open < 0 || close < open) {
                throw new IllegalArgumentException("Bad function call in \"" + action + "\"");
            }
            String name = action.substring(at + 1, open);
            String arg = action.substring(open + 1, close).trim();
            switch (name) {
                case "param":
                    String value = cmds.getProperty(DAScript.PARAM + (arg.startsWith("@") ? arg.substring(1) : arg));
                    if (value == null) {
                        throw new IllegalArgumentException("Unknown parameter " + arg);
                    }
                    sb.append(value);
                    break;
                case "contents":
                    String contents = original.getString(parseElement(arg));
                    sb.append(contents != null ? contents : "");
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported function @" + name + "() in \"" + action + "\"");
            }
            i = close + 1;
        }
        return sb.toString();
    }

    /** An element named by keyword, ggggeeee, (gggg,eeee) or [gggg,eeee]. */
    private static int parseElement(String name) {
        String hex = name.replaceAll("[\\[\\]\\(\\),]", "");
        if (hex.matches("[0-9A-Fa-f]{8}")) {
            return parseTag(hex);
        }
        int tag = ElementDictionary.getStandardElementDictionary().tagForKeyword(name);
        if (tag == -1) {
            throw new IllegalArgumentException("Unknown element " + name);
        }
        return tag;
    }

    private static int parseTag(String ggggeeee) {
        return Integer.parseUnsignedInt(ggggeeee, 16);
    }
}
