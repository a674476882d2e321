// Stands in for dcm4che3's org.dcm4che3.data.ElementDictionary: keyword and VR of the standard DICOM
// data elements (PS3.6), read from the resource dictionary.txt next to this class.
package org.dcm4che3.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ElementDictionary {

    private static final ElementDictionary STANDARD = new ElementDictionary();

    private final Map<Integer, VR> vrs = new HashMap<>();
    private final Map<Integer, String> keywords = new HashMap<>();
    private final Map<String, Integer> tags = new HashMap<>();

    private ElementDictionary() {
        try (InputStream in = ElementDictionary.class.getResourceAsStream("dictionary.txt")) {
            if (in == null) {
                throw new IOException("dictionary.txt missing");
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("#") || line.isBlank()) {
                    continue;
                }
                String[] f = line.split(" ");
                int tag = (int) Long.parseLong(f[0], 16);
                vrs.put(tag, VR.valueOf(f[1]));
                keywords.put(tag, f[2]);
                tags.putIfAbsent(f[2], tag);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static ElementDictionary getStandardElementDictionary() {
        return STANDARD;
    }

    /** VR of a tag; private tags (odd group) get UN, except private creators (LO). */
    public static VR vrOf(int tag, String privateCreator) {
        return STANDARD.vrOf(tag);
    }

    public VR vrOf(int tag) {
        int group = tag >>> 16;
        int element = tag & 0xFFFF;
        if (element == 0) {
            return VR.UL;
        }
        if ((group & 1) != 0) {
            return element >= 0x10 && element <= 0xFF ? VR.LO : VR.UN;
        }
        VR vr = vrs.get(lookupTag(tag));
        return vr != null ? vr : VR.UN;
    }

    /** Keyword of a tag, "" if the tag has none. */
    public String keywordOf(int tag) {
        String kw = keywords.get(lookupTag(tag));
        return kw != null ? kw : "";
    }

    /** Tag of a keyword, -1 if the keyword is unknown. */
    public int tagForKeyword(String keyword) {
        Integer tag = tags.get(keyword);
        return tag != null ? tag : -1;
    }

    /** Repeating groups (50xx curves, 60xx overlays) are listed under their first group. */
    private int lookupTag(int tag) {
        if (!keywords.containsKey(tag)) {
            int group = tag >>> 16;
            if ((group & 0xFF00) == 0x5000 || (group & 0xFF00) == 0x6000) {
                return tag & 0xFF00FFFF;
            }
        }
        return tag;
    }
}
