package de.norraren.ikr.base.util;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Regular expressions for e-mail addresses, for use with a regex validator that matches the
 * whole text.
 */
public class EmailAddressValidator {

    private static final String LOCAL_PART = "[A-Za-z0-9._%+-]+";
    private static final String DOMAIN = "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}";

    /**
     * One address, e.g. "name@example.org".
     */
    public String getEmailPattern() {
        return LOCAL_PART + "@" + DOMAIN;
    }

    /**
     * One address whose domain is one of the given domains (case is ignored), or the empty text.
     * With no domains given, any address is allowed.
     */
    public String getEmailWithDomainsOrNullPattern(ArrayList<String> domains) {
        String domainPart = domains.isEmpty() ? DOMAIN
                : "(?i:" + domains.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")";
        return "(" + LOCAL_PART + "@" + domainPart + ")?";
    }

}
