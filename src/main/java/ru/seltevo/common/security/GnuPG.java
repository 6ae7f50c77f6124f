/*
 * Signs and encrypts a byte array into one ASCII-armoured OpenPGP message, using keys read from
 * two keyring files. Each call finds the signing key in the secret ring and the encryption key in
 * the public ring, rereading the files every time, and unlocks the private key with the
 * passphrase. It then writes, nested inside each other, the encryption, the compression, a
 * one-pass signature header, the literal data and the final signature. Only the two file paths are
 * kept between calls.
 */
package ru.seltevo.common.security;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP signing and encryption with BouncyCastle over gpg keyring files (binary, as
 * `gpg --export` and `gpg --export-secret-keys` write them, or armoured).
 */
public class GnuPG {

    /**
     * Paths of the keyring files; every lookup reopens and rereads its file, so changes on disk
     * are seen by the next call.
     */
    private final String pubring;
    private final String secring;

    public GnuPG(String pubring, String secring) {
        this.pubring = pubring;
        this.secring = secring;
    }

    /**
     * Signs data with the secret key whose id ends with signKeyId (hex) and encrypts it to the
     * public key whose id ends with encryptKeyId; for a primary key, as gpg does, its encryption
     * subkey is taken. Returns the ASCII-armoured message.
     */
    public String signAndEncrypt(byte[] data, String signKeyId, String encryptKeyId, String passphrase) throws IOException, PGPException {
        // Both keys are found before any output is built, so a missing key throws PGPException
        // before anything is written.
        PGPSecretKey secretKey = findSigningKey(signKeyId);
        PGPPublicKey publicKey = findEncryptionKey(encryptKeyId);
        PGPPrivateKey privateKey = secretKey.extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray()));

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The streams nest as armour, then encryption, then compression; try-with-resources closes
        // the inner ones first, which writes their closing packets and the armour footer before
        // result is read.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(result)) {
            // AES-256 with an integrity packet; the session key is random for each call.
            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));
            // Passing a buffer makes the encrypted data go out in partial-length packets, so its
            // total length need not be known in advance.
            try (OutputStream encOut = encGen.open(armored, new byte[4096])) {
                PGPCompressedDataGenerator comGen = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
                try (OutputStream comOut = comGen.open(encOut)) {
                    PGPSignatureGenerator sigGen = new PGPSignatureGenerator(
                            new BcPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), secretKey.getPublicKey());
                    sigGen.init(PGPSignature.BINARY_DOCUMENT, privateKey);
                    // The one-pass header must come before the literal data, so that a reader can
                    // hash the content as it reads it.
                    sigGen.generateOnePassVersion(false).encode(comOut);

                    PGPLiteralDataGenerator litGen = new PGPLiteralDataGenerator();
                    // A binary literal packet with an empty file name and the current time; its
                    // declared length is data.length, so the whole array must be written.
                    try (OutputStream litOut = litGen.open(comOut, PGPLiteralData.BINARY, "", data.length, new Date())) {
                        litOut.write(data);
                    }
                    // The signature covers the same bytes written above, and it goes after the
                    // literal packet to match the one-pass header.
                    sigGen.update(data);
                    sigGen.generate().encode(comOut);
                }
            }
        }
        // Armoured output is ASCII only, so decoding it as US-ASCII loses nothing.
        return new String(result.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static boolean idEndsWith(long keyId, String id) {
        // Compares the key id as 16 upper-case hex digits with the trimmed, upper-cased suffix;
        // for example, key 0x1234ABCD5678EF90 matches "ef90" or "5678EF90".
        return String.format("%016X", keyId).endsWith(id.trim().toUpperCase());
    }

    private PGPSecretKey findSigningKey(String keyId) throws IOException, PGPException {
        // The decoder stream accepts both binary and armoured keyring files.
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(secring))) {
            for (PGPSecretKeyRing ring : new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator())) {
                for (PGPSecretKey key : ring) {
                    // The first match in file order wins; a matching key that cannot sign is
                    // skipped, and the search goes on.
                    if (idEndsWith(key.getKeyID(), keyId) && key.isSigningKey()) {
                        return key;
                    }
                }
            }
        }
        throw new PGPException("no secret signing key " + keyId + " in " + secring);
    }

    private PGPPublicKey findEncryptionKey(String keyId) throws IOException, PGPException {
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(pubring))) {
            for (PGPPublicKeyRing ring : new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator())) {
                for (PGPPublicKey key : ring) {
                    // A matching subkey that can encrypt is used directly. Otherwise, for a
                    // primary key or a subkey that cannot encrypt, the first encryption subkey of
                    // the same ring is taken.
                    if (!idEndsWith(key.getKeyID(), keyId)) {
                        continue;
                    }
                    if (!key.isMasterKey() && key.isEncryptionKey()) {
                        return key;
                    }
                    for (PGPPublicKey subkey : ring) {
                        if (!subkey.isMasterKey() && subkey.isEncryptionKey()) {
                            return subkey;
                        }
                    }
                    // The matching key itself serves only when its ring has no encryption subkey
                    // and it can encrypt; if not, the search continues.
                    if (key.isEncryptionKey()) {
                        return key;
                    }
                }
            }
        }
        // Also reached when a key matched but neither it nor any key of its ring can encrypt.
        throw new PGPException("no public encryption key " + keyId + " in " + pubring);
    }
}
