package app.cert

import app.platform.CleanerFactory
import java.security.cert.Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

/**
 * Turns the certificate chain presented in a TLS handshake into a verified chain.
 */
abstract class CertificateChainCleaner {
    /**
     * Returns the verified chain for [chain] presented by [hostname].
     *
     * @throws SSLPeerUnverifiedException if the chain cannot be verified.
     */
    @Throws(SSLPeerUnverifiedException::class)
    abstract fun verifyChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        /** Returns a certificate chain cleaner for [trustManager].  */
        fun cleanerFor(trustManager: X509TrustManager): CertificateChainCleaner {
            // The concrete cleaner comes from CleanerFactory, so callers never choose an
            // implementation themselves.
            return CleanerFactory.get().createChainCleaner(trustManager)
        }
    }
}
