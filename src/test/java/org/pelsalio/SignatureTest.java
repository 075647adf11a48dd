/*
 * Starts the stub certification authority in its own process once for the class, on a free port
 * and in a temporary home. The tests then drive the app through that stub, and every call is
 * prefixed with proxy credentials. Tests sign content stored in /tmp under its SHA-256 and compare
 * the written cert path and PEM with the key store's chain. They verify detached and attached
 * signatures and expect failure when a signature is copied to other content or the content is
 * changed. The stub writes pessoa.p12, empresa.p12 and .java/signer/ACcompactado.zip into that
 * home, so startStub must finish before any test runs.
 */
package org.pelsalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** App against the ICP-Brasil stand-in in stubs/, which demands proxy credentials. */
class SignatureTest {

    /**
     * Static, so it is shared by every test. It is also passed as user.home to each app run, which
     * is where the stub put the CA zip.
     */
    @TempDir
    static Path home;
    static Process stub;
    static String port;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed before the stub binds that
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = String.valueOf(socket.getLocalPort());
        }
        stub = new ProcessBuilder("java", "-cp", "target/lib/*", "stubs/IcpBrasilStub.java", home.toString(), port, "usuario",
                "senha").redirectErrorStream(true).start();
        // The stub prints its "Pronto" line only after the key stores, the zip and the server are
        // ready. Blocking on this first line keeps tests from starting early. A null line means
        // the stub exited first.
        final String ready = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        assertTrue(ready != null && ready.startsWith("Pronto"), ready);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    static AppTest.Run app(final String... args) throws Exception {
        final String[] proxy = { "-ph", "localhost", "-pp", port, "-pu", "usuario", "-pw", "senha" };
        // The proxy options go first and the caller's arguments after them. For example, app("-m",
        // "verify", "-h", h) gives a 12-element array.
        final String[] all = Arrays.copyOf(proxy, proxy.length + args.length);
        System.arraycopy(args, 0, all, proxy.length, args.length);
        return AppTest.run(home.toString(), all);
    }

    /** Writes the content to /tmp/<hash>, as attach reads it, and gives its SHA-256 in hex. */
    static String content(final String text) throws Exception {
        // The file name is the 64-character hex digest of the text, so the name itself identifies
        // the content that sign, attach and verify read from /tmp.
        final String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
        Files.writeString(Path.of("/tmp/" + hash), text);
        return hash;
    }

    static void sign(final String hash, final String a1) throws Exception {
        final AppTest.Run run = app("-m", "sign", "-h", hash, "-c", home.resolve(a1).toString(), "-p", "123456");
        assertEquals(0, run.exit(), run.output());
    }

    static X509Certificate[] chain(final String a1) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(home.resolve(a1).toFile())) {
            keyStore.load(in, "123456".toCharArray());
        }
        // The alias "a1" and the password 123456 are the ones the stub uses when it writes each
        // PKCS#12 file.
        return CertX509Utils.convertToX509Chain(keyStore.getCertificateChain("a1"));
    }

    @Test
    void signWritesChainAndVerifiesOnlyAgainstItsHash() throws Exception {
        final String hash = content("contrato " + AppTest.uniqueHash());
        sign(hash, "pessoa.p12");
        final X509Certificate[] chain = chain("pessoa.p12");
        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The .der file holds Base64 text, so it is decoded before being parsed as a PkiPath. List
        // equality also checks order: leaf first, then CA.
        final byte[] der = Base64.getDecoder().decode(Files.readString(Path.of("/tmp/" + hash + ".der")));
        assertEquals(Arrays.asList(chain), factory.generateCertPath(new ByteArrayInputStream(der), "PkiPath").getCertificates());
        assertEquals(Arrays.asList(chain), factory.generateCertificates(new FileInputStream("/tmp/" + hash + ".pem")));

        final AppTest.Run verify = app("-m", "verify", "-h", hash);
        assertEquals(0, verify.exit(), verify.output());
        assertTrue(verify.output().contains("CPF:11144477735:") && verify.output().contains("Validado com sucesso"),
                verify.output());

        final String otherHash = content("outro " + AppTest.uniqueHash());
        // The other content gets this content's signature. Verification must then fail with a
        // digest mismatch, which shows that detached verify checks the file named by the hash.
        Files.copy(Path.of("/tmp/" + hash + ".p7s"), Path.of("/tmp/" + otherHash + ".p7s"));
        final AppTest.Run otherVerify = app("-m", "verify", "-h", otherHash);
        assertEquals(1, otherVerify.exit(), otherVerify.output());
        assertTrue(otherVerify.output().contains("CMSSignerDigestMismatchException"), otherVerify.output());
    }

    @Test
    void attachedSignaturesVerifyOnlyWithTheirContent() throws Exception {
        final String text = "ata " + AppTest.uniqueHash();
        final String hash = content(text);
        for (String signer : new String[] { "pessoa", "empresa" }) {
            sign(hash, signer + ".p12");
            // Each sign run writes <hash>.p7s, so renaming it after each signer keeps both
            // signatures. The -aa list then names them without the extension.
            Files.move(Path.of("/tmp/" + hash + ".p7s"), Path.of("/tmp/" + hash + "-" + signer + ".p7s"));
        }
        final String[] attach = { "-m", "attach", "-h", hash, "-aa", hash + "-pessoa," + hash + "-empresa" };
        assertEquals(0, app(attach).exit());
        final AppTest.Run verify = app("-m", "verify-attached", "-h", hash);
        assertEquals(0, verify.exit(), verify.output());
        assertTrue(verify.output().contains("CPF:11144477735:") && verify.output().contains("CNPJ:11222333000181:"),
                verify.output());

        // After the content changes, attach still exits 0, but verify-attached must exit 1.
        Files.writeString(Path.of("/tmp/" + hash), text + " alterado");
        assertEquals(0, app(attach).exit());
        assertEquals(1, app("-m", "verify-attached", "-h", hash).exit());
    }

    @Test
    void signFailsWithoutProxyCredentials() throws Exception {
        final String hash = content("sem credenciais " + AppTest.uniqueHash());
        // Only host and port are given, without -pu or -pw. The stub answers requests that lack a
        // matching Proxy-Authorization header with 407, and sign is expected to exit 1.
        final AppTest.Run run = AppTest.run(home.toString(), "-ph", "localhost", "-pp", port, "-m", "sign", "-h", hash, "-c",
                home.resolve("pessoa.p12").toString(), "-p", "123456");
        assertEquals(1, run.exit(), run.output());
    }

    @Test
    void extractPersonalDataGivesCpfAndEmail() throws Exception {
        // Index 0 is the leaf. The stub put the CPF in an otherName inside the person's attribute
        // string and the e-mail in the rfc822Name.
        final CertX509Utils.PersonalData data = CertX509Utils.extractPersonalData(chain("pessoa.p12")[0]);
        assertEquals("11144477735", data.cpf);
        assertEquals("pessoa@teste.example", data.email);
    }
}
