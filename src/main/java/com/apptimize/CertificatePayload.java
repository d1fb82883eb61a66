package com.apptimize;

import java.security.cert.X509Certificate;

/** Reports a signing certificate that was not recognised. */
class CertificatePayload extends Exception {
    final X509Certificate certificate;

    CertificatePayload(X509Certificate certificate) {
        super("subject=" + certificate.getSubjectX500Principal().getName()
                + " issuer=" + certificate.getIssuerX500Principal().getName()
                + " serial=" + certificate.getSerialNumber());
        this.certificate = certificate;
    }
}
