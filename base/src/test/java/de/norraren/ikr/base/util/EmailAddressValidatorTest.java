package de.norraren.ikr.base.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The XPipe form hands these patterns to ControlsFX's Validator.createRegexValidator(String,
 * String, Severity), which tests Pattern.matches(regex, text) on the whole field text.
 */
class EmailAddressValidatorTest {

    private final EmailAddressValidator validator = new EmailAddressValidator();

    @Test
    void senderAddressMustBeOneAddress() {
        String pattern = validator.getEmailPattern();
        assertTrue(Pattern.matches(pattern, "anna.muster@klinik.example.org"));
        assertTrue(Pattern.matches(pattern, "a_b+c@sub-1.example.de"));
        for (String text : new String[] { "", "anna", "anna@", "@example.org", "anna@example", "anna muster@example.org",
                "a@b.example.org, c@example.org" }) {
            assertFalse(Pattern.matches(pattern, text), text);
        }
    }

    @Test
    void receiverAddressMustUseAnAllowedDomainOrBeEmpty() {
        String pattern = validator.getEmailWithDomainsOrNullPattern(
                new ArrayList<>(List.of("klinik.example.org", "praxis.example.net")));
        assertTrue(Pattern.matches(pattern, ""));
        assertTrue(Pattern.matches(pattern, "arzt@klinik.example.org"));
        assertTrue(Pattern.matches(pattern, "Arzt@PRAXIS.Example.NET"));
        for (String text : new String[] { "arzt@other.example.org", "arzt@klinik.example.org.evil.example",
                "arzt@xklinik.example.org", "arzt@klinikxexample.org", "klinik.example.org", " " }) {
            assertFalse(Pattern.matches(pattern, text), text);
        }

        // No allowed domains configured: any single address, or none.
        String open = validator.getEmailWithDomainsOrNullPattern(new ArrayList<>());
        assertTrue(Pattern.matches(open, "arzt@other.example.org"));
        assertTrue(Pattern.matches(open, ""));
        assertFalse(Pattern.matches(open, "arzt@"));
    }

}
