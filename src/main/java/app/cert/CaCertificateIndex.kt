/*
 * Groups CA certificates by subject name once, at construction, then finds an issuer by matching a
 * certificate's issuer name to that group and returning the first member whose public key verifies
 * the certificate's signature. Equality and hashing follow the grouped map.
 */
package app.cert

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * Indexes trusted CA certificates by their subject, to look up the issuer of a certificate.
 */
class CaCertificateIndex(vararg caCerts: X509Certificate) : IssuerLookup {
    val certsByPrincipal: Map<X500Principal, Set<X509Certificate>>

    init {
        val result: MutableMap<X500Principal, MutableSet<X509Certificate>> = LinkedHashMap()
        for (caCert in caCerts) {
            val principal: X500Principal = caCert.getSubjectX500Principal()
            var certs = result[principal]
            // A subject seen for the first time gets a new set, and equal certificates collapse
            // into one entry.
            if (certs == null) result[principal] = mutableSetOf<X509Certificate>().also { certs = it }
            certs!!.add(caCert)
        }
        certsByPrincipal = result
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val candidates = certsByPrincipal[cert.getIssuerX500Principal()] ?: return null
        for (candidate in candidates) {
            try {
                // verify throws when the signature does not match this key, so the loop moves on
                // to the next candidate with the same subject.
                cert.verify(candidate.getPublicKey())
                return candidate
            } catch (ignored: Exception) {}
        }
        return null
    }

    override fun equals(other: Any?): Boolean {
        return other === this || other is CaCertificateIndex && other.certsByPrincipal == certsByPrincipal
    }

    override fun hashCode(): Int {
        return certsByPrincipal.hashCode()
    }
}
