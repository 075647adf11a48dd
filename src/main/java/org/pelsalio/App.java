/*
 * Command-line tool that reads a mode and options, applies proxy and signer-library settings, then
 * runs one of five operations whose inputs and outputs are files under /tmp named after the -h
 * value. sign loads a key store, signs the hex-decoded hash as a detached CAdES signature and
 * writes the .p7s plus the certificate chain as .der and .pem files. attach merges the signers,
 * certificates and CRLs of several .p7s files and embeds the raw content file to form one attached
 * signature. verify and verify-attached check a .p7s and print signer identities, and test writes
 * placeholder files; every path ends with System.exit, using status 1 on any caught Exception.
 */
package org.pelsalio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;
import org.demoiselle.signer.core.ca.manager.CAManagerConfiguration;
import org.demoiselle.signer.core.extension.BasicCertificate;
import org.demoiselle.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.demoiselle.signer.core.repository.ConfigurationRepo;
import org.demoiselle.signer.policy.engine.factory.PolicyFactory;
import org.demoiselle.signer.policy.impl.cades.SignatureInformations;
import org.demoiselle.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.demoiselle.signer.policy.impl.cades.factory.PKCS7Factory;
import org.demoiselle.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.demoiselle.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;

public class App {

    /**
     * Builds the option set, parses the arguments, applies proxy and library settings before any
     * mode runs, then dispatches on the mode. Each branch ends with System.exit, so code after a
     * branch runs only when that mode did not match, and reaching the end means the mode is test.
     */
    public static void main(String[] args) {

        try {

            // An empty argument list is rejected before parsing; the IllegalArgumentException is
            // handled by the outer catch, which prints it and exits with 1.
            if (args == null || args.length <= 0) {
                throw new IllegalArgumentException();
            }

            // Only -m is required; when it is absent DefaultParser raises ParseException, which
            // the inner catch handles.
            final Option option_m = Option.builder("m").required(true).hasArg()
                    .desc("O modo de operação: sign, verify, verify-attached ou test").longOpt("mode").build();

            final Option option_h = Option.builder("h").required(false).hasArg()
                    .desc("O hash do componente digital (que está no /tmp) a ser assinado (sign) ou verificado (verify)")
                    .longOpt("hash").build();

            final Option option_c = Option.builder("c").required(false).hasArg().desc("O path para o certificado A1 usado no sign")
                    .longOpt("certificate").build();

            final Option option_p = Option.builder("p").required(false).hasArg().desc("O password para o certificado A1 usado no sign")
                    .longOpt("password").build();

            // The comma separator together with unlimited values lets -aa take several names, e.g.
            // -aa a,b yields {a, b}; attach opens each as /tmp/<name>.p7s.
            final Option option_aa = Option.builder("aa").required(false).hasArg().valueSeparator(',')
                    .desc("Um ou mais .p7s que serao atachados separados por vírgula (attach)")
                    .longOpt("assinaturas").build();

            // Desta forma eu passo Options de qualquer tamanho
            option_aa.setArgs(Option.UNLIMITED_VALUES);

            final Option option_ph = Option.builder("ph").required(false).hasArg().desc("O host do proxy").longOpt("proxyHost")
                    .build();

            final Option option_pp = Option.builder("pp").required(false).hasArg().desc("A porta do proxy").longOpt("proxyPort")
                    .build();

            final Option option_pu = Option.builder("pu").required(false).hasArg().desc("O user do proxy").longOpt("proxyUser")
                    .build();

            final Option option_pw = Option.builder("pw").required(false).hasArg().desc("O password do proxy")
                    .longOpt("proxyPassword").build();

            final Options options = new Options();

            options.addOption(option_m);
            options.addOption(option_h);
            options.addOption(option_c);
            options.addOption(option_p);
            options.addOption(option_aa);
            options.addOption(option_ph);
            options.addOption(option_pp);
            options.addOption(option_pu);
            options.addOption(option_pw);

            try {

                final CommandLineParser parser = new DefaultParser();
                final CommandLine commandLine = parser.parse(options, args);

                // Slots are host, port, user and password in that order; an option that is not
                // given leaves its slot null, which setProxy treats like a blank value.
                final String[] proxySettings = new String[4];

                if (commandLine.hasOption("ph")) {
                    proxySettings[0] = commandLine.getOptionValue("ph");
                }
                if (commandLine.hasOption("pp")) {
                    proxySettings[1] = commandLine.getOptionValue("pp");
                }
                if (commandLine.hasOption("pu")) {
                    proxySettings[2] = commandLine.getOptionValue("pu");
                }
                if (commandLine.hasOption("pw")) {
                    proxySettings[3] = commandLine.getOptionValue("pw");
                }

                // Both run before the mode dispatch, so every mode sees the same system properties
                // and signer configuration.
                setProxy(proxySettings);

                setConfig();

                final String mode = commandLine.getOptionValue("m");

                // The mode is matched case-sensitively; any other value, an upper-case form
                // included, reaches the outer catch and exits with 1.
                if (!mode.equals("test") && !mode.equals("sign") && !mode.equals("verify") && !mode.equals("verify-attached")
                        && !mode.equals("attach")) {
                    throw new IllegalArgumentException();
                }

                if (mode.equals("sign")) {
                    // sign needs the hash, the key store path and its password; if any is missing
                    // the run exits with 1.
                    if (!commandLine.hasOption("h") || !commandLine.hasOption("c") || !commandLine.hasOption("p")) {
                        throw new IllegalArgumentException();
                    }
                    final String certificate = commandLine.getOptionValue("c");
                    final String password = commandLine.getOptionValue("p");
                    final String hash = commandLine.getOptionValue("h");
                    sign(certificate, password, hash);
                    System.out.println("Assinado com sucesso");
                    System.exit(0);
                }

                if (mode.equals("attach")) {
                    if (!commandLine.hasOption("h") || !commandLine.hasOption("aa")) {
                        throw new IllegalArgumentException();
                    }

                    String[] signatures = commandLine.getOptionValues("aa");

                    final String hash = commandLine.getOptionValue("h");
                    attach(hash, signatures);
                    System.out.println("Attachado com sucesso");
                    System.exit(0);
                }

                if (mode.equals("verify")) {
                    if (!commandLine.hasOption("h")) {
                        throw new IllegalArgumentException();
                    }
                    final String hash = commandLine.getOptionValue("h");
                    // Here the -h value is both the file stem of the .p7s and the hex digest the
                    // signature is checked against.
                    final boolean result = verify(hash, "detached");
                    if (result) {
                        System.out.println("Validado com sucesso");
                        System.exit(0);
                    } else {
                        System.out.println("Não validado");
                        System.exit(1);
                    }
                }

                if (mode.equals("verify-attached")) {
                    if (!commandLine.hasOption("h")) {
                        throw new IllegalArgumentException();
                    }
                    final String hash = commandLine.getOptionValue("h");
                    // In attached mode the -h value only locates the .p7s file; it is not used as
                    // a digest.
                    final boolean result = verify(hash, "attached");
                    if (result) {
                        System.out.println("Validado com sucesso");
                        System.exit(0);
                    } else {
                        System.out.println("Não validado");
                        System.exit(1);
                    }
                }

                // Reached only for mode test; -h is optional here, so without it the hash is null
                // and the files become /tmp/null.p7s, /tmp/null.der and /tmp/null.pem.
                final String hash = commandLine.getOptionValue("h");
                test(hash);
                System.out.println("Assinado com sucesso em modo teste");
                System.exit(0);

            } catch (ParseException exception) {
                // Parse errors, such as a missing -m or an option without its argument, print the
                // parser message and exit with 1.
                System.out.print("Parse error: ");
                System.out.println(exception.getMessage());
                System.exit(1);
            }

        } catch (Exception e) {
            // Any other Exception, including the IllegalArgumentException used for bad usage,
            // prints its message and full stack trace to standard output and exits with 1.
            System.out.println(getExceptionInfoAsString(e));
            System.exit(1);
        }

    }

    /**
     * Points the LPA path at /tmp/SUPPSigner/ with online LPA off, sets the CRL timeout to 20000
     * and turns on CA manager caching; these are process-wide singletons, so the settings hold for
     * every later signer and checker.
     */
    private static void setConfig() {
        final ConfigurationRepo configRepo = ConfigurationRepo.getInstance();
        configRepo.setLpaPath("/tmp/SUPPSigner/");
        configRepo.setOnlineLPA(false);
        configRepo.setCrlTimeOut(20000);
        final CAManagerConfiguration config = CAManagerConfiguration.getInstance();
        config.setCached(true);
    }

    /**
     * Copies each proxy value into the standard JVM http and https properties and the signer.proxy
     * properties. Blank or whitespace-only values are skipped, and credentials are set only when
     * both user and password are non-blank, e.g. -pu alone sets nothing.
     */
    private static void setProxy(final String[] proxySettings) {
        // Proxy
        if (proxySettings[0] != null && !proxySettings[0].trim().isEmpty()) {
            System.setProperty("http.proxyHost", proxySettings[0]);
            System.setProperty("https.proxyHost", proxySettings[0]);
            System.setProperty("signer.proxy.host", proxySettings[0]);
        }
        if (proxySettings[1] != null && !proxySettings[1].trim().isEmpty()) {
            System.setProperty("http.proxyPort", proxySettings[1]);
            System.setProperty("https.proxyPort", proxySettings[1]);
            System.setProperty("signer.proxy.port", proxySettings[1]);
        }
        if ((proxySettings[2] != null && !proxySettings[2].trim().isEmpty())
                && (proxySettings[3] != null && !proxySettings[3].trim().isEmpty())) {
            // The default Authenticator answers credential requests for any JVM connection; the
            // anonymous class reads the captured array each time it is asked.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxySettings[2], proxySettings[3].toCharArray());
                }
            });
            System.setProperty("signer.proxy.user", proxySettings[2]);
            System.setProperty("http.proxyUser", proxySettings[2]);
            System.setProperty("https.proxyUser", proxySettings[2]);
            System.setProperty("signer.proxy.password", proxySettings[3]);
            System.setProperty("http.proxyPassword", proxySettings[3]);
            System.setProperty("https.proxyPassword", proxySettings[3]);
        }
    }

    /**
     * Writes fixed placeholder text to the same three /tmp paths that sign produces (.p7s, .der,
     * .pem); FileOutputStream truncates any existing file.
     */
    private static void test(final String hash) throws IOException {
        // Assinatura
        final File fileSign = new File("/tmp/" + hash + ".p7s");
        try (final FileOutputStream outputStreamSign = new FileOutputStream(fileSign)) {
            outputStreamSign.write("assinatura_teste".getBytes());
            outputStreamSign.flush();
        }
        // Cadeia em DER
        final File fileDer = new File("/tmp/" + hash + ".der");
        try (final FileOutputStream outputStreamDer = new FileOutputStream(fileDer)) {
            outputStreamDer.write("cadeia_teste".getBytes());
            outputStreamDer.flush();
        }
        // Cadeia em PEM
        final File filePem = new File("/tmp/" + hash + ".pem");
        try (final FileOutputStream outputStreamPem = new FileOutputStream(filePem)) {
            outputStreamPem.write("cadeia_teste".getBytes());
            outputStreamPem.flush();
        }
    }

    /**
     * Opens the key store, takes its first alias, reads that alias's chain and private key using
     * the store password for both, signs, then writes the signature and the chain files.
     */
    private static void sign(final String certificate, final String password, final String hash) throws Exception {
        final KeyStore keyStore = getKeyStore(certificate, password);
        final String alias = getAlias(keyStore);
        final Certificate[] certificateChain = getCertificateChain(keyStore, alias);
        final PrivateKey privateKey = getPrivateKey(keyStore, password, alias);
        // The signer is set to policy AD_RB_CADES_2_3 with SHA256withRSA; the chain goes into the
        // signature alongside the key.
        final PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
        signer.setCertificates(certificateChain);
        signer.setPrivateKey(privateKey);
        signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
        signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
        // parseHexBinary turns the hex text into raw bytes, e.g. 64 hex characters give 32 bytes;
        // doHashSign signs this precomputed digest, so the document itself is never read here.
        final byte[] sign = signer.doHashSign(DatatypeConverter.parseHexBinary(hash));
        // The .p7s, .der and .pem outputs all use the hash as file stem.
        saveSignedFile(sign, hash);
        certificateChainDer(certificateChain, hash);
        certificateChainPem(certificateChain, hash);
    }

    /**
     * Each listed signature is parsed as a detached CMS structure. The first becomes the base, and
     * the union of all signers, certificates and CRLs replaces its own; then the content file
     * /tmp/<hash> is embedded and the result is written to /tmp/<hash>.p7s.
     */
    private static void attach(final String hash, final String[] signatures) throws Exception {
        final BouncyCastleProvider provider = new BouncyCastleProvider();
        // Registers Bouncy Castle so the "BC" provider name used by CertificateFactory in the
        // helper methods resolves.
        Security.addProvider(provider);

        CMSSignedData finalSignedData = null;
        // Certificates found in several inputs are kept once, since certificate equality compares
        // encodings.
        final Set<SignerInformation> newSigners = new HashSet<>();
        final Set<Certificate> newCerts = new HashSet<>();
        final Set<CRL> newCrls = new HashSet<>();

        for (String s : signatures) {
            final byte[] previewSignature = Files.readAllBytes(new File("/tmp/" + s + ".p7s").toPath());
            // CMSAbsentContent means the content is not embedded, which matches the detached .p7s
            // files that sign writes.
            final CMSSignedData cmsPreviewSignedData = new CMSSignedData(new CMSAbsentContent(),
                    previewSignature);

            // Only the first signature is kept as base; its attribute certificates are carried
            // into the merged result.
            if (finalSignedData == null) {
                finalSignedData = cmsPreviewSignedData;
            }
            newSigners.addAll(cmsPreviewSignedData.getSignerInfos().getSigners());
            final Collection<Certificate> previewCerts = getSignatureCertificateInfo(cmsPreviewSignedData);
            newCerts.addAll(previewCerts);
            final Collection<CRL> previewCrls = getUnsignedCRLs(cmsPreviewSignedData);
            newCrls.addAll(previewCrls);
        }

        final SignerInformationStore newSignerInformationStore = new SignerInformationStore(newSigners);
        final Store certStore = new JcaCertStore(newCerts);
        final Store crlStore = new JcaCRLStore(newCrls);

        // finalSignedData stays null only when no signature names were given; the assertion checks
        // this only when the JVM runs with assertions enabled.
        assert finalSignedData != null;
        // Signers are replaced first, then certificates and CRLs; each call returns a new
        // CMSSignedData built from the previous one.
        finalSignedData = CMSSignedData.replaceSigners(finalSignedData, newSignerInformationStore);
        finalSignedData = CMSSignedData.replaceCertificatesAndCRLs(finalSignedData, certStore,
                finalSignedData.getAttributeCertificates(), crlStore);

        // The raw content is read from /tmp/<hash> with no extension, unlike the .p7s inputs.
        byte[] content = Files.readAllBytes(new File("/tmp/" + hash).toPath());

        // Signer infos are copied unchanged and no new signature is computed; only the
        // encapsulated content changes.
        content = doAttach(content, finalSignedData.getEncoded());
        saveSignedFile(content, hash);

    }

    /**
     * Converts each certificate holder in the signed data to a JCA Certificate by re-parsing its
     * encoding with the BC provider; getMatches(null) selects every entry. The BC provider must be
     * registered first, as attach does.
     */
    private static List<Certificate> getSignatureCertificateInfo(CMSSignedData cmsSignedData)
            throws CertificateException, NoSuchProviderException, IOException {
        final Store certificateStore = cmsSignedData.getCertificates();
        final Collection<X509CertificateHolder> certificateCollection = certificateStore
                .getMatches(null);
        final List<Certificate> x509CertsCollection = new ArrayList<Certificate>(
                certificateCollection.size());

        for (X509CertificateHolder certHolder : certificateCollection) {
            x509CertsCollection.add(CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(certHolder.getEncoded())));
        }
        return x509CertsCollection;
    }

    /**
     * Same conversion for CRLs; a HashSet is used, so identical CRLs inside one structure collapse
     * to one.
     */
    private static Collection<CRL> getUnsignedCRLs(CMSSignedData cmsSignedData) throws CertificateException,
            NoSuchProviderException, IOException, CRLException {
        final Collection<X509CRLHolder> crlCollection = cmsSignedData.getCRLs().getMatches(null);
        final Collection<CRL> x509CrlsCollection = new HashSet<CRL>(crlCollection.size());
        for (X509CRLHolder crlHolder : crlCollection) {
            x509CrlsCollection.add(CertificateFactory.getInstance("X.509", "BC")
                    .generateCRL(new ByteArrayInputStream(crlHolder.getEncoded())));
        }
        return x509CrlsCollection;
    }

    /**
     * Decodes the detached ContentInfo and keeps the version, digest algorithms, certificates,
     * CRLs and signer infos of its SignedData. It puts in an encapsulated content of type data
     * that holds the original bytes as a BER octet string, then re-encodes the whole as a
     * signedData ContentInfo.
     */
    private static byte[] doAttach(final byte[] originalData, final byte[] detached) throws IOException {
        try (final ASN1InputStream in = new ASN1InputStream(detached)) {
            // The cast needs the outer structure to decode as a BERSequence; any other sequence
            // type raises ClassCastException.
            BERSequence seqContentData = (BERSequence) in.readObject();
            ContentInfo contentInfo = ContentInfo.getInstance(seqContentData);
            SignedData sdDetached = new SignedData((ASN1Sequence) contentInfo.getContent());

            final ContentInfo encapContentInfo = new ContentInfo(CMSObjectIdentifiers.data, new BEROctetString(originalData));

            final SignedData sdAttached = new SignedData(sdDetached.getVersion(), sdDetached.getDigestAlgorithms(),
                    encapContentInfo, sdDetached.getCertificates(), sdDetached.getCRLs(), sdDetached.getSignerInfos());

            final ContentInfo contentInfoAttached = new ContentInfo(PKCSObjectIdentifiers.signedData, sdAttached);

            return contentInfoAttached.getEncoded();
        }
    }

    /**
     * Writes the bytes to /tmp/<fileName>.p7s and truncates any existing file; sign and attach
     * both write their output through it.
     */
    private static void saveSignedFile(final byte[] signedFileContent, final String fileName) throws IOException {
        final File file = new File("/tmp/" + fileName + ".p7s");
        try (final FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(signedFileContent);
            outputStream.flush();
        }
    }

    /**
     * Delegates to the signer library's loader for the given key store file and opens the store
     * with the password.
     */
    private static KeyStore getKeyStore(final String certificate, final String password) {
        return KeyStoreLoaderFactory.factoryKeyStoreLoader(new File(certificate)).getKeyStore(password);
    }

    /**
     * Only the first alias is used; with several entries, whichever comes first in enumeration
     * order signs, and an empty store throws NoSuchElementException.
     */
    private static String getAlias(final KeyStore keyStore) throws KeyStoreException {
        return keyStore.aliases().nextElement();
    }

    /**
     * KeyStore returns null here when the alias has no certificate chain.
     */
    private static Certificate[] getCertificateChain(final KeyStore keyStore, final String alias) throws KeyStoreException {
        return keyStore.getCertificateChain(alias);
    }

    /**
     * Writes the String returned by Utils.encodeX509CertChainToBase64 for the chain, as bytes in
     * the platform default charset, to /tmp/<hash>.der.
     */
    private static void certificateChainDer(final Certificate[] certificateChain, final String hash) throws Exception {
        final String certificateChainDer = Utils.encodeX509CertChainToBase64(certificateChain);
        final File file = new File("/tmp/" + hash + ".der");
        try (final FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(certificateChainDer.getBytes());
            outputStream.flush();
        }
    }

    /**
     * Converts the chain to X509Certificate, which throws ClassCastException for any other type,
     * and writes the concatenated PEM blocks to /tmp/<hash>.pem.
     */
    private static void certificateChainPem(final Certificate[] certificateChain, final String hash) throws Exception {
        final String certificateChainPem = CertX509Utils
                .certificateChain2Pem(CertX509Utils.convertToX509Chain(certificateChain));
        final File file = new File("/tmp/" + hash + ".pem");
        try (final FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(certificateChainPem.getBytes());
            outputStream.flush();
        }
    }

    /**
     * The key store password also unlocks the key; the cast throws ClassCastException if the alias
     * holds a key that is not private.
     */
    private static PrivateKey getPrivateKey(final KeyStore keyStore, final String password, final String alias)
            throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
    }

    /**
     * Reads /tmp/<hash>.p7s and checks it either against the hex digest using the hash OID of
     * SHA256withRSA (detached) or as a signature carrying its own content (attached). It returns
     * false when the checker yields null or at the first invalid signature, otherwise true; for
     * each valid signer it prints the identity on stdout and its validator errors and warnings on
     * stderr.
     */
    private static boolean verify(final String hash, final String mode) throws IOException {
        final CAdESChecker checker = new CAdESChecker();
        final byte[] sign = Files.readAllBytes(new File("/tmp/" + hash + ".p7s").toPath());

        List<SignatureInformations> signaturesInfo;
        if (Objects.equals(mode, "detached")) {
            signaturesInfo = checker.checkSignatureByHash(SignerAlgorithmEnum.SHA256withRSA.getOIDAlgorithmHash(),
                    DatatypeConverter.parseHexBinary(hash), sign);
        } else {
            signaturesInfo = checker.checkAttachedSignature(sign);
        }

        // An empty list skips the loop and yields true.
        if (signaturesInfo == null) {
            return false;
        } else {
            boolean result = true;
            for (final SignatureInformations si : signaturesInfo) {
                if (si.isInvalidSignature()) {
                    System.out.println("Assinatura inválida!");
                    result = false;
                    // The loop stops at the first invalid signature, so later signers are neither
                    // printed nor reported.
                    break;
                } else {

                    BasicCertificate certificate = si.getIcpBrasilcertificate();

                    // CA certificates print nothing. PF is checked before PJ and the name is the
                    // fallback, e.g. a certificate with neither prints CN:<name>: on stdout.
                    if (!certificate.isCACertificate()) {
                        if (certificate.hasCertificatePF()) {
                            System.out.println("CPF:" + certificate.getICPBRCertificatePF().getCPF() + ":");
                        } else if (certificate.hasCertificatePJ()) {
                            System.out.println("CNPJ:" + certificate.getICPBRCertificatePJ().getCNPJ() + ":");
                        } else {
                            System.out.println("CN:" + certificate.getName() + ":");
                        }
                    }

                    // Errors and warnings go to stderr and do not change the result.
                    for (String valErr : si.getValidatorErrors()) {
                        System.err.println("++++++++++++++ ERROS ++++++++++++++++++");
                        System.err.println(valErr);
                    }
                    for (String valWarn : si.getValidatorWarnins()) {
                        System.err.println("++++++++++++++ AVISOS ++++++++++++++++++");
                        System.err.println(valWarn);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Joins the message and the full stack trace into one string for main's error output.
     */
    private static String getExceptionInfoAsString(final Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return "Message: " + e.getMessage() + "\n" + "StackTrace: " + sw.toString();
    }

}
