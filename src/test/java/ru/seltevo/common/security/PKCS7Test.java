/*
 * Checks PKCS7.decode and PKCS7._openssl_decode against one signed PEM message that the class
 * setup builds once with Bouncy Castle. The setup signs fixed content with one RSA key, whose
 * self-signed certificate is the real signer. It then makes two more certificates with a second
 * key: one with the same subject and serial, and one with another subject. Each test passes the
 * message and one of these PEM certificates as ASCII streams, so content must come back only for
 * the real signer's certificate.
 */
package ru.seltevo.common.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKCS7Test {

    private static final String CONTENT = "<payment sum=\"10.00\"/>";
    private static String message, cert, forgedCert, strangerCert;

    @BeforeClass
    public static void sign() throws Exception {
        // Registers the Bouncy Castle provider for the rest of the run; it is done in the class
        // setup so it comes before every test.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        KeyPair key = gen.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
        // The same signer signs this certificate and later the CMS message, so the certificate is
        // self-signed and its key matches the message signature.
        X509CertificateHolder holder = cert(key, signer, "CN=Payment center");
        cert = pem("CERTIFICATE", holder.getEncoded());
        KeyPair other = gen.generateKeyPair();
        ContentSigner otherSigner = new JcaContentSignerBuilder("SHA256withRSA").build(other.getPrivate());
        // same name and serial, another key: only the signature check tells them apart
        forgedCert = pem("CERTIFICATE", cert(other, otherSigner, "CN=Payment center").getEncoded());
        strangerCert = pem("CERTIFICATE", cert(other, otherSigner, "CN=Stranger").getEncoded());

        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        // The signer info is built from this holder, so the message identifies the signer by the
        // issuer and serial that the forged certificate copies.
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, holder));
        // Passing true encapsulates the content inside the message, so decode can return it
        // without a separate content stream.
        message = pem("PKCS7", cms.generate(new CMSProcessableByteArray(CONTENT.getBytes(StandardCharsets.UTF_8)), true).getEncoded());
    }

    private static X509CertificateHolder cert(KeyPair key, ContentSigner signer, String dn) {
        X500Name name = new X500Name(dn);
        // Issuer equals subject and the serial is always 1, so two calls with the same name give
        // certificates that differ only in public key and signature.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, key.getPublic())
                .build(signer);
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter out = new StringWriter();
        try (PemWriter pw = new PemWriter(out)) {
            pw.writeObject(new PemObject(type, der));
        }
        return out.toString();
    }

    private static InputStream in(String text) {
        // PEM text is plain ASCII, so this encoding keeps every character as one byte.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void decodeGivesContentOfSignerOnly() throws Exception {
        assertArrayEquals(CONTENT.getBytes(StandardCharsets.UTF_8), PKCS7.decode(in(message), in(cert)));
        // A matching name and serial are not enough; the forged certificate's key fails the
        // signature and must raise SignatureException.
        assertThrows(SignatureException.class, () -> PKCS7.decode(in(message), in(forgedCert)));
    }

    @Test
    public void opensslVariantVerifiesWithGivenCertificate() throws Exception {
        assertEquals(CONTENT, PKCS7._openssl_decode(in(message), in(cert)));
        // With a certificate of another subject and key this variant returns an empty string
        // rather than throwing.
        assertEquals("", PKCS7._openssl_decode(in(message), in(strangerCert)));
    }
}
