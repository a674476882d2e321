package de.norraren.ikr.xpipe.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norraren.ikr.base.util.EmailAddressValidator;

import org.junit.jupiter.api.Test;

/**
 * The rules the main window registers for the sender and receiver address (a regex validator
 * matches the whole text): the sender must be an address, the receiver is optional but must be in
 * one of the allowed domains of the chosen destination.
 */
class EmailValidationTest {

    private final EmailAddressValidator validator = new EmailAddressValidator();

    @Test
    void senderAddressMustBeValid() {
        String pattern = validator.getEmailPattern();

        assertTrue("erika.muster@example.org".matches(pattern));
        assertFalse("erika.muster".matches(pattern));
        assertFalse("erika@muster".matches(pattern));
        assertFalse("".matches(pattern));
    }

    @Test
    void receiverAddressIsOptionalAndLimitedToTheAllowedDomains() throws Exception {
        PreferencesMap prefs = TestData.preferences("Teleradiologie (CTP HTTP)", "Original");
        String pattern = validator.getEmailWithDomainsOrNullPattern(prefs.getNewlineSplittedItemsList("alloweddomains"));

        assertTrue("".matches(pattern));
        assertTrue("physik@example.net".matches(pattern));
        assertTrue("radiologie@Example.ORG".matches(pattern));
        assertFalse("radiologie@example.com".matches(pattern));
        assertFalse("radiologie@sub.example.org.evil".matches(pattern));
    }
}
