/*
 * Helpers for X.509 certificates: reading an email and a CPF value tagged by a fixed OID from the
 * subject alternative names, casting a chain to X509Certificate, and rendering certificates as PEM
 * text. App uses the cast and the chain-to-PEM methods when sign writes the .pem file.
 * certificateChain2Pem calls certificate2Pem for each element and concatenates the blocks in chain
 * order.
 */
package org.pelsalio;

import java.io.IOException;
import java.io.StringWriter;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertX509Utils {

    /**
     * Plain mutable holder for two values; here it returns an otherName's OID and text together.
     */
    static class Pair<T, U> {
        public T first;
        public U second;

        public Pair(T t, U u) {
            first = t;
            second = u;
        }
    }

    /**
     * The fields start as empty strings, so a certificate without matching entries yields empty
     * fields rather than null.
     */
    static class PersonalData {
        String cpf = "";
        String email = "";
    }

    /**
     * Parses an otherName encoding as a sequence of an OID followed by a doubly tagged value. The
     * inner value is read as an ASN1String or as octets decoded in ISO-8859-1; any other type
     * leaves the text empty.
     */
    private static Pair<ASN1ObjectIdentifier, String> getOtherName(byte[] encoded) throws IOException {
        ASN1InputStream ins = new ASN1InputStream(encoded);
        ASN1ObjectIdentifier oid = null;
        ASN1Sequence seq = (ASN1Sequence) ins.readObject();
        String conteudo = "";
        ins.close();

        Enumeration en = seq.getObjects();
        oid = (ASN1ObjectIdentifier) en.nextElement();
        // Two tag levels are unwrapped; an encoding with a different nesting fails with
        // ClassCastException.
        ASN1Primitive obj = ((ASN1TaggedObject) ((ASN1TaggedObject) en.nextElement()).getObject()).getObject();

        if (obj instanceof ASN1String) {
            conteudo = ((ASN1String) obj).getString();
        } else {
            if (obj instanceof DEROctetString) {
                conteudo = new String(((DEROctetString) obj).getOctets(), "ISO-8859-1");
            }
        }
        return new Pair<>(oid, conteudo);
    }

    public static PersonalData extractPersonalData(final X509Certificate cert) throws Exception {

        final PersonalData pd = new PersonalData();

        // Each entry is a list whose first element is the GeneralName tag number and whose second
        // is a String for rfc822Name or the encoded bytes for otherName. Other tags are ignored,
        // and a later matching entry overwrites an earlier one.
        for (final List<?> subjectAlternativeName : cert.getSubjectAlternativeNames()) {
            int generalName = ((Number) subjectAlternativeName.get(0)).intValue();

            switch (generalName) {

            case GeneralName.rfc822Name:
                pd.email = (String) subjectAlternativeName.get(1);
                break;

            case GeneralName.otherName:
                final Pair<ASN1ObjectIdentifier, String> otherName = getOtherName((byte[]) subjectAlternativeName.get(1));

                // substring(8, 19) yields 11 characters; content shorter than 19 characters throws
                // StringIndexOutOfBoundsException.
                if (otherName.first.toString().equals("2.16.76.1.3.1")) {
                    // O CPF ocupa as posições 8 a 18 do conteúdo
                    pd.cpf = otherName.second.substring(8, 19);
                }

                break;
            }
        }

        return pd;
    }

    /**
     * Casts element by element and keeps the input order; the first entry that is not an
     * X509Certificate raises ClassCastException.
     */
    public static X509Certificate[] convertToX509Chain(final Certificate[] chain) throws ClassCastException {
        final X509Certificate[] ret = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            ret[i] = (X509Certificate) chain[i];
        }
        return ret;
    }

    /**
     * Wraps the certificate's DER encoding in a CERTIFICATE PEM block written to an in-memory
     * writer; the flush moves the buffered PemWriter output into strWriter before it is read.
     */
    public static String certificate2Pem(final X509Certificate cert) throws Exception {

        byte[] binary = cert.getEncoded();

        StringWriter strWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(strWriter);

        pemWriter.writeObject(new PemObjectGenerator() {

            @Override
            public PemObject generate() throws PemGenerationException {
                return new PemObject("CERTIFICATE", binary);
            }

        });

        pemWriter.flush();
        pemWriter.close();

        return strWriter.toString();
    }

    /**
     * An empty chain gives an empty string.
     */
    public static String certificateChain2Pem(final X509Certificate[] chain) throws Exception {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < chain.length; i++) {
            sb.append(certificate2Pem(chain[i]));
        }
        return sb.toString();
    }

}
