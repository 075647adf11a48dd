package org.pelsalio;

import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

public class Utils {

    /**
     * Base64 of the chain's X.509 cert path, in the chain's order and its default (PkiPath)
     * encoding.
     */
    public static String encodeX509CertChainToBase64(final Certificate[] certificateChain) throws Exception {
        // Any element that is not an X.509 certificate makes generateCertPath throw; the path
        // keeps the array's order.
        final byte[] encoded = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificateChain))
                .getEncoded();
        return Base64.getEncoder().encodeToString(encoded);
    }

}
