// Stand-in for the ICP-Brasil infrastructure, not the real servers: a test certification authority
// with A1 certificates for a person and a company, the trusted CA zip that chain-icp-brasil reads,
// and an HTTP proxy that serves the CA's CRL and the policy-engine jar's own LPA_CAdES.der.
// Run: java -cp 'target/lib/*' stubs/IcpBrasilStub.java FOLDER PORT [PROXY_USER PROXY_PASSWORD]
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class IcpBrasilStub {

    static final X500Name CA_NAME = new X500Name("CN=AC Teste Stand-in,O=ICP-Brasil,C=BR");
    static final long DAY = 24L * 3600 * 1000;
    static final Date NOW = new Date();
    static long serial = 1;

    public static void main(String[] args) throws Exception {
        final Path folder = Path.of(args[0]);
        final int port = Integer.parseInt(args[1]);
        final String credentials = args.length > 3
                ? "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes()) : null;
        final String crlUrl = "http://localhost:" + port + "/ac.crl";

        final KeyPair caKeys = keyPair();
        final X509Certificate ca = certificate(CA_NAME, caKeys, caKeys.getPrivate(), null, null);
        Files.createDirectories(folder.resolve(".java/signer"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(folder.resolve(".java/signer/ACcompactado.zip")))) {
            zip.putNextEntry(new ZipEntry("ac-teste.cer"));
            zip.write(ca.getEncoded());
        }

        // Person: birth date, CPF, NIS, RG and its issuer and state; company: CNPJ and CEI
        a1(folder.resolve("pessoa.p12"), "CN=Pessoa Teste:11144477735", ca, caKeys, crlUrl,
                otherName("2.16.76.1.3.1", "01011980" + "11144477735" + "12345678901" + "000000001234567" + "SSP/SP"),
                new GeneralName(GeneralName.rfc822Name, "pessoa@teste.example"));
        a1(folder.resolve("empresa.p12"), "CN=Empresa Teste:11222333000181", ca, caKeys, crlUrl,
                otherName("2.16.76.1.3.3", "11222333000181"), otherName("2.16.76.1.3.7", "000000000000"));

        // The CRL lists no revoked certificates, so every certificate issued here passes a
        // revocation check against it.
        final byte[] crl = new X509v2CRLBuilder(CA_NAME, NOW).setNextUpdate(new Date(NOW.getTime() + 30 * DAY))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
        final byte[] lpa = ClassLoader.getSystemResourceAsStream("org/demoiselle/signer/policy/engine/artifacts/LPA_CAdES.der")
                .readAllBytes();

        // As a proxy every request carries the whole URL; only its path is looked at.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Unlike a real HTTP proxy, it forwards nothing. Whatever host the URL names, it serves
        // only the CRL and the LPA file bundled on the class path, and answers 404 for any other
        // path.
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/LPA_CAdES.der") ? lpa : path.equals("/ac.crl") ? crl : null;
            int status = body == null ? 404 : 200;
            if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"ICP-Brasil stand-in\"");
                status = 407;
                body = null;
            }
            System.out.println(status + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.out.println("Pronto: " + folder.toAbsolutePath() + " (pessoa.p12, empresa.p12, senha 123456), proxy localhost:" + port);
    }

    static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static GeneralName otherName(final String oid, final String value) {
        return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(oid),
                new DERTaggedObject(true, 0, new DEROctetString(value.getBytes())) }));
    }

    /** The CA itself when crlUrl is null, else an end-entity certificate with the given subject alternative names. */
    static X509Certificate certificate(final X500Name subject, final KeyPair keys, final PrivateKey issuerKey, final String crlUrl,
            final GeneralName[] names) throws Exception {
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(serial++),
                new Date(NOW.getTime() - DAY), new Date(NOW.getTime() + 365 * DAY), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(crlUrl == null));
        if (crlUrl == null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                    new DistributionPoint(new DistributionPointName(new GeneralNames(
                            new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /** A PKCS#12 file, password 123456, with the key and its chain up to the CA. */
    static void a1(final Path file, final String subject, final X509Certificate ca, final KeyPair caKeys, final String crlUrl,
            final GeneralName... names) throws Exception {
        final KeyPair keys = keyPair();
        final X509Certificate certificate = certificate(new X500Name(subject), keys, caKeys.getPrivate(), crlUrl, names);
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("a1", keys.getPrivate(), "123456".toCharArray(), new Certificate[] { certificate, ca });
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, "123456".toCharArray());
        }
    }
}
