/*
 * Checks X.509 certificate chains for TLS by running standard trust validation first, then an
 * optional OCSP revocation query, then an optional validity-date check. Both the client and server
 * check methods go through one shared routine, and any failure surfaces as a CertificateException.
 * The path, OCSP and date settings, and the debug flag are plain fields that must be set before
 * the manager is handed to an SSL context.
 */
package zenvizo.util;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.security.provider.certpath.OCSP;

/**
 * Vérificateur de certificat SSL (en complément de la classe de base), vérifie aussi les dates de validitées.
 * 
 * (v) 05/10/2021 - new
 * (v) 07/06/2023 - add primaryTrustManager + debug
 */
@ClassVersion(date={"05/10/2021", "07/06/2023"}, reason={"new", "add primaryTrustManager + debug"})
public class OcspDateTrustManager implements X509TrustManager {
    // Any non-empty value enables the OCSP step. Setting null or "" skips revocation checking
    // entirely.
    String ocspUrl = "http://ocsp.esante.gouv.fr";
    // When false, the leaf's validity dates are not checked here and only the base trust manager
    // decides them.
    boolean checkCertDate;
    boolean debug;
    // When null, each check builds a fresh platform default trust manager instead.
    X509TrustManager primaryTrustManager;
    
    public String getOcspUrl() {
        return ocspUrl;
    }
    public void setOcspUrl(String ocspUrl) {
        this.ocspUrl = ocspUrl;
    }

    public boolean isCheckCertDate() {
        return checkCertDate;
    }
    public void setCheckCertDate(boolean checkCertDate) {
        this.checkCertDate = checkCertDate;
    }
    
    public X509TrustManager getPrimaryTrustManager() {
        return primaryTrustManager;
    }

    public void setPrimaryTrustManager(X509TrustManager primaryTrustManager) {
        this.primaryTrustManager = primaryTrustManager;
    }
    
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        checkChain(certs, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkChain(chain, authType, true);
    }

    // The order matters: base path validation runs before any OCSP network call, so a chain that
    // fails basic trust never reaches the responder.
    private void checkChain(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        // On throw des exceptions explicites ...
        if (chain == null || chain.length == 0) {
            throw new CertificateException("OcspDateTrustManager: no chain certificate found");
        }

        if (isDebug()) {
            System.err.println("OCSPTM: checkChain : authType="+authType+ " server="+server);
        }
        if (primaryTrustManager != null) {
            // on appelle le primaryTrustManager qui a pu être redéfini ...
            if (isDebug()) {
                System.err.println("OCSPTM: checking certificate using PRIMARY TrustManager");
            }
            if (server) {
                primaryTrustManager.checkServerTrusted(chain, authType);
            } else {
                primaryTrustManager.checkClientTrusted(chain, authType);
            }
            if (isDebug()) {
                System.err.println("OCSPTM: PRIMARY TrustManager OK");
            }
        } else {
            // sinon on appelle le TrustManager par défaut de la plateforme
            if (isDebug()) {
                System.err.println("OCSPTM: checking certificate using DEFAULT TrustManager");
            }
            // This is rebuilt on every call, so later changes to the platform trust store are
            // picked up.
            X509TrustManager defaultTm = defaultTrustManager();
            if (server) {
                defaultTm.checkServerTrusted(chain, authType);
            } else {
                defaultTm.checkClientTrusted(chain, authType);
            }
            if (isDebug()) {
                System.err.println("OCSPTM: DEFAULT TrustManager OK");
            }
        }

        X509Certificate cert = chain[0];

        // A single-certificate chain has no issuer to query with, so it skips OCSP silently. An
        // example is a self-signed certificate accepted by the base manager.
        if (!StringUtility.isEmpty(getOcspUrl()) && chain.length > 1) {
            X509Certificate caCert = null;
            try {
                caCert = chain[1];
                long t0 = System.currentTimeMillis();
                // The leaf is checked against chain[1], which serves as both the issuer and the
                // responder's signing certificate, at the current time.
                OCSP.RevocationStatus ocsp = OCSP.check(cert, caCert, URI.create(getOcspUrl()), caCert, new Date());
                OCSP.RevocationStatus.CertStatus certStatus = ocsp.getCertStatus();
                // This status line is printed to System.err even when debug is off.
                System.err.println("OCSPTM: checking certificate thru OSCP " + getOcspUrl()+" returns status ["+certStatus+"] (in "+(System.currentTimeMillis() - t0)+" ms.)");
                if (certStatus == OCSP.RevocationStatus.CertStatus.REVOKED) {
                    throw new CertificateException("certificate is revoked");
                }
            } catch (CertPathValidatorException e) {
                throw new CertificateException("error checking OSCP using URL " + getOcspUrl(), e);
            } catch (Exception e) {
                throw new CertificateException("error checking OSCP using URL " + getOcspUrl(), e);

            }
        }

        // Only the leaf is date-checked. For example, if notAfter is the day before today, it
        // fails with "certificate is expired (dd/MM/yyyy)".
        if (isCheckCertDate() && cert != null) {
            try {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                if (cert.getNotAfter().before(now)) {
                    throw new CertificateException("certificate is expired (" + sdf.format(cert.getNotAfter()) + ")");

                }
                if (cert.getNotBefore().after(now)) {
                    throw new CertificateException("certificate is not valid yet (" + sdf.format(cert.getNotBefore()) + ")");
                }
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException("checking certificate date", e);
            }
        }
    }

    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store. The first
            // X509TrustManager found is returned.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException("OcspDateTrustManager: no default TrustManager available", e);
        }
        throw new CertificateException("OcspDateTrustManager: no default TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, so no issuer list comes from this manager during the handshake.
        return new X509Certificate[0];
    }

}
