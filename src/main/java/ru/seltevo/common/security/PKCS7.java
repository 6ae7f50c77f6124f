/*
 * Verifies a PEM-wrapped CMS (PKCS#7) signed message against one PEM X.509 certificate and returns
 * the signed content bytes, using Bouncy Castle. A second helper sends the same message through
 * the openssl smime command, with the certificate written to a temporary file, and returns the
 * command's standard output as text. decode needs the provider named "BC" to be registered, which
 * main does before it calls each variant in turn and prints the results.
 */
package ru.seltevo.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.SignatureException;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import ru.seltevo.common.Utils;

public class PKCS7 {
    /**
     * Reads only the first PEM block of each stream. Every signer in the message must match the
     * given certificate's identifier and verify with its key. A missing message block surfaces as
     * IOException. Any failure inside the second try, including a missing certificate block (a
     * null PemObject) or its own SignatureException, is rethrown wrapped in a new
     * SignatureException.
     */
    public static byte[] decode(InputStream input, InputStream certificate) throws SignatureException, IOException {
        CMSSignedData cms = null;
        try {
            PemReader pr = new PemReader(new InputStreamReader(input));
            PemObject po = pr.readPemObject();
            if (po == null) {
                throw new IOException("error parse CMS signed data: no PEM block");
            }
            cms = new CMSSignedData(po.getContent());
        } catch (CMSException e) {
            throw new IOException("error parse CMS signed data", e);
        }

        // The content is taken before any signature check, so the payload must be encapsulated in
        // the message; it is returned only after every signer has passed.
        byte[] content = (byte[]) cms.getSignedContent().getContent();

        try {
            PemReader cr = new PemReader(new InputStreamReader(certificate));
            PemObject co = cr.readPemObject();
            X509CertificateHolder certHolder = new X509CertificateHolder(co.getContent());

            Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();
            // With no signers the loop below would pass without checking anything, so an empty set
            // is rejected first.
            if (signers.isEmpty()) {
                throw new SignatureException("no signers found");
            }
            for (SignerInformation signer : signers) {
                if (!signer.getSID().match(certHolder)) {
                    throw new SignatureException("signer certificate mismatch");
                }
                // The verifier selects the provider by the name "BC", so Bouncy Castle must
                // already be registered with Security, as main does.
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certHolder))) {
                    throw new SignatureException("verification signature failed");
                }
            }
            return content;
        } catch (Exception e) {
            throw new SignatureException("error verification signature", e);
        }
    }

    public static String _sun_decode(InputStream input, InputStream certificate) throws IOException,
            GeneralSecurityException {
        return null;
    }

    protected static String _openssl_decode(InputStream input, InputStream certificate) throws IOException,
            InterruptedException {
        // The certificate file is passed both as the signer certificate list and as the CA list,
        // so openssl accepts that certificate as its own trust anchor.
        File certFile = File.createTempFile("bgbilling", String.valueOf(System.currentTimeMillis()));
        OutputStream out = new FileOutputStream(certFile);
        Utils.flush(certificate, out);
        out.close();

        String cmdstring = "/usr/bin/openssl smime -verify -inform PEM -nointern -certfile " + certFile.getAbsolutePath()
                + " -CAfile " + certFile.getAbsolutePath();

        Process cmd = Runtime.getRuntime().exec(cmdstring);
        OutputStream outStream = cmd.getOutputStream();
        Utils.flush(input, outStream);
        outStream.close();

        // read before waiting: a full pipe would stop the process
        InputStream in = cmd.getInputStream();
        // The output bytes are decoded with the platform default charset.
        String str = new String(Utils.readByBlock(in));
        in.close();
        cmd.waitFor();
        // The temporary certificate file is deleted only after the process has exited.
        certFile.delete();

        cmd.destroy();
        return str;
    }

    /**
     * Registers Bouncy Castle first because decode looks up the "BC" provider by name; each
     * variant opens its own fresh streams over the same message and certificate files.
     */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        System.out.println("sun:\t"
                + _sun_decode(new FileInputStream("/home/user/projects/yandex/request4.txt"), new FileInputStream(
                        "/home/user/projects/yandex/payment_center_2014.pem")));
        System.out.println("opnssl:\t"
                + _openssl_decode(new FileInputStream("/home/user/projects/yandex/request4.txt"), new FileInputStream(
                        "/home/user/projects/yandex/payment_center_2014.pem")));
        System.out.println("bc:\t"
                + new String(decode(new FileInputStream("/home/user/projects/yandex/request4.txt"), new FileInputStream(
                        "/home/user/projects/yandex/payment_center_2014.pem")), "UTF-8"));
    }
}
