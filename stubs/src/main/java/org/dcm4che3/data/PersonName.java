// Stands in for dcm4che3's org.dcm4che3.data.PersonName: the components of a PN value
// ("Family^Given^Middle^Prefix^Suffix", first component group).
package org.dcm4che3.data;

public class PersonName {

    public enum Component {
        FamilyName, GivenName, MiddleName, NamePrefix, NameSuffix
    }

    private final String[] components = new String[Component.values().length];

    public PersonName(String s) {
        if (s != null) {
            int eq = s.indexOf('=');
            // Only the group before '=' is kept, also in toString; dcm4che3's PersonName keeps the
            // ideographic and phonetic groups too.
            String group = eq >= 0 ? s.substring(0, eq) : s;
            String[] parts = group.split("\\^", -1);
            for (int i = 0; i < parts.length && i < components.length; i++) {
                String part = parts[i].trim();
                components[i] = part.isEmpty() ? null : part;
            }
        }
    }

    public String get(Component c) {
        return components[c.ordinal()];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int last = components.length - 1;
        while (last >= 0 && components[last] == null) {
            last--;
        }
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                sb.append('^');
            }
            if (components[i] != null) {
                sb.append(components[i]);
            }
        }
        return sb.toString();
    }
}
