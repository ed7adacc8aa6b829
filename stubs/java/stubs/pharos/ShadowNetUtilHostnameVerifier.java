/*
 * Stand-in for the native half of NetUtil$1 (library "androidmainruns"): verify accepts the host
 * only when the session's peer certificate names it, as a DNS or IP subject alternative name (a
 * leading "*." matching one label) or, without those, as the subject's CN.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.pharos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSession;

@Implements(className = "com.netease.pharos.network.NetUtil$1")
public class ShadowNetUtilHostnameVerifier {

    @Implementation
    public boolean verify(String pHostname, SSLSession pSs) {
        try {
            Certificate[] peers = pSs.getPeerCertificates();
            X509Certificate cert = (X509Certificate) peers[0];
            String host = pHostname.toLowerCase(Locale.ROOT);
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (names != null && !names.isEmpty()) {
                for (List<?> name : names) {
                    int type = (Integer) name.get(0);
                    if ((type == 2 && matches(host, (String) name.get(1))) || (type == 7 && host.equals(name.get(1)))) {
                        return true;
                    }
                }
                return false;
            }
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType()) && matches(host, rdn.getValue().toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static boolean matches(String host, String pattern) {
        pattern = pattern.toLowerCase(Locale.ROOT);
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }
}
