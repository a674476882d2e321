package de.norraren.ikr.base.net;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only if its certificate is one of the pinned certificates, or is signed (through
 * the chain the server sends) by a pinned certificate. No other certificate authority is trusted.
 */
public class CertificatePinningTrustManager implements X509TrustManager {

    private final ArrayList<Certificate> pinnedCertificates;

    public CertificatePinningTrustManager(ArrayList<Certificate> pinnedCertificates) {
        this.pinnedCertificates = new ArrayList<>(pinnedCertificates);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("server sent no certificate");
        }
        // A certificate further up the chain only counts if each one below it is signed by its
        // successor, so a server cannot borrow a pinned certificate it holds no key for.
        for (int i = 0; i < chain.length; i++) {
            if (pinnedCertificates.contains(chain[i]) && isChainSigned(chain, i)) {
                return;
            }
        }
        // The top of the sent chain may also be signed directly by a pinned certificate.
        X509Certificate top = chain[chain.length - 1];
        for (Certificate pinned : pinnedCertificates) {
            if (isSignedBy(top, pinned.getPublicKey()) && isChainSigned(chain, chain.length - 1)) {
                return;
            }
        }
        throw new CertificateException("server certificate is not pinned: " + chain[0].getSubjectX500Principal());
    }

    private boolean isChainSigned(X509Certificate[] chain, int upTo) {
        for (int i = 0; i < upTo; i++) {
            if ((chain[i + 1].getBasicConstraints() < 0 && !pinnedCertificates.contains(chain[i + 1]))
                    || !isSignedBy(chain[i], chain[i + 1].getPublicKey())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSignedBy(X509Certificate certificate, PublicKey key) {
        try {
            certificate.verify(key);
            return true;
        } catch (GeneralSecurityException | RuntimeException ex) {
            return false;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("client certificates are not accepted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return pinnedCertificates.stream().filter(X509Certificate.class::isInstance)
                .map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
    }

}
