/*
 * Single shared store that maps a domain name to a list of X.509 certificates. Certificates are
 * parsed from streams passed to `addCertificates`. A domain with no successful add has no entry,
 * so lookups for it return null. Every non-null stream is closed after parsing, whether or not
 * parsing succeeded.
 */
package de.norraren.ikr.base.net;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateStore {

    private static final Logger LOG = Logger.getLogger(CertificateStore.class.getName());

    /**
     * Created eagerly when the class loads; `getInstance` always returns this one object.
     */
    private static final CertificateStore certificateStore = new CertificateStore();
    private HashMap<String, ArrayList<Certificate>> certificateMap;

    private CertificateStore() {
        certificateMap = new HashMap<>();
    }

    public static CertificateStore getInstance() {
        return certificateStore;
    }

    /**
     * A null stream is ignored and nothing is closed. A parse failure is only logged, so the
     * caller cannot tell it apart from success.
     */
    public void addCertificates(String domain, InputStream cis) {
        if (cis != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                if (certificateMap.containsKey(domain)) {
                    // New certificates are appended to the existing list without removing
                    // duplicates, so adding the same file twice yields two copies of each
                    // certificate.
                    certificateMap.get(domain).addAll(cf.generateCertificates(cis));
                } else {
                    // The list is stored only after parsing succeeds, so a failed first add leaves
                    // no entry for the domain.
                    ArrayList<Certificate> certificates = new ArrayList<>();
                    certificates.addAll(cf.generateCertificates(cis));
                    certificateMap.put(domain, certificates);
                }
            } catch (CertificateException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } finally {
                try {
                    cis.close();
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes show up in the store.
     */
    public ArrayList<Certificate> getCertificates(String domain) {
        return certificateMap.get(domain);
    }
}
