package app.cert

import java.security.cert.X509Certificate

/**
 * Finds the certificate used to sign a certificate.
 */
fun interface IssuerLookup {
    /**
     * Returns null when no known certificate signed cert.
     */
    fun findIssuer(cert: X509Certificate): X509Certificate?
}
