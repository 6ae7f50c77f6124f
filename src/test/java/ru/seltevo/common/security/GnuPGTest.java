/*
 * Makes two ed25519 keys with gpg in a temporary GNUPGHOME. It checks that messages signed by
 * Sender and encrypted to Receiver decrypt and verify under gpg, whether built by the GnuPG class
 * from exported key files or by the GnuPG1 and GnuPG2 wrappers of the gpg program. The run helper
 * starts each process with that home and returns exit code, output and error text.
 */
package ru.seltevo.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.test.security.GnuPG1;
import ru.seltevo.bgbilling.test.security.GnuPG2;

/** Keys made by gpg in a temporary home: Sender signs, Receiver reads. */
public class GnuPGTest {

    /**
     * Passphrase of both keys, also given for every signing and decryption.
     */
    private static final String PW = "secret";
    private static File home;
    private static String receiver, sender;

    @BeforeClass
    public static void makeKeys() throws Exception {
        home = Files.createTempDirectory("gnupg").toFile();
        // fewest passphrase hashing rounds, else each key use takes seconds
        Files.writeString(new File(home, "gpg-agent.conf").toPath(), "s2k-count 65536\n");
        String params = "";
        for (String name : new String[] {"Receiver", "Sender"}) {
            // Each block describes one key with an encryption subkey and ends in %commit, so one
            // batch run makes both, Receiver first.
            params += "Key-Type: eddsa\nKey-Curve: ed25519\nSubkey-Type: ecdh\nSubkey-Curve: cv25519\nName-Real: " + name
                    + "\nPassphrase: " + PW + "\nExpire-Date: 0\n%commit\n";
        }
        assertEquals("0", run(params, "gpg", "--batch", "--pinentry-mode", "loopback", "--gen-key")[0]);
        // short ids, as Test_GnuPG gives them, in the order made
        String[] ids = run("", "gpg", "--with-colons", "-K")[1].replaceAll("(?m)^(?!sec:).*\n", "").split("\n");
        // Field 5 of a sec line is the 16-digit key id; its last 8 characters are the short id.
        receiver = ids[0].split(":")[4].substring(8);
        sender = ids[1].split(":")[4].substring(8);
    }

    @AfterClass
    public static void killAgent() throws Exception {
        // The agent is stopped first so nothing holds files in the home. The tree is then deleted
        // deepest paths first, since a folder can go only once it is empty.
        run("", "gpgconf", "--kill", "all");
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private static String[] run(String input, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("GNUPGHOME", home.getPath());
        // The C locale keeps gpg's messages in English, the wording the assertions look for.
        pb.environment().put("LC_ALL", "C");
        // Error text goes to a file, so only stdout is read from a pipe. Stdin is closed after the
        // input so gpg sees its end, and the exit code is taken once output is drained.
        File err = new File(home, "stderr");
        Process p = pb.redirectError(err).start();
        try (OutputStream o = p.getOutputStream()) {
            o.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(p.waitFor()), out, Files.readString(err.toPath())};
    }

    private static void assertGpgReads(String message, String text) throws Exception {
        String[] r = run(message, "gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", PW, "--decrypt");
        assertEquals(r[2], "0", r[0]);
        assertEquals(text, r[1]);
        // The decryption's error text must report a good signature from Sender and name Receiver.
        assertTrue(r[2], r[2].contains("Good signature from \"Sender\"") && r[2].contains("\"Receiver\""));
    }

    @Test
    public void testGnuPGReportsGpgErrorAndExitCode() throws Exception {
        // its keys are not in this home: both gpg runs give gpg's error text and exit code
        String[] r = run("", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Test_GnuPG.class.getName());
        // Occurrences are counted as the number of split pieces less one.
        assertEquals(r[1], 2, r[1].split("error: gpg: skipped \"F99D7F2B\": No secret key").length - 1);
        assertEquals(r[1], 2, r[1].split("exit: 2\n").length - 1);
    }

    @Test
    public void bouncyCastleMessageIsReadByGpg() throws Exception {
        // Public and secret keys are exported armored into files that the GnuPG constructor reads.
        Path pub = Files.writeString(home.toPath().resolve("pub"), run("", "gpg", "--armor", "--export")[1]);
        Path sec = Files.writeString(home.toPath().resolve("sec"),
                run("", "gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", PW, "--armor", "--export-secret-keys")[1]);
        GnuPG pgp = new GnuPG(pub.toString(), sec.toString());
        assertGpgReads(pgp.signAndEncrypt("платёж 1".getBytes(StandardCharsets.UTF_8), sender, receiver, PW), "платёж 1");
    }

    @Test
    public void gpgProgramMessageIsReadByGpg() throws Exception {
        File gpg = new File(home, "gpg.sh");
        // The script fixes --homedir, so the wrappers, given only a program path, use the
        // temporary keys.
        Files.writeString(gpg.toPath(), "#!/bin/sh\nexec gpg --homedir '" + home + "' \"$@\"\n");
        gpg.setExecutable(true);
        run("", "gpgconf", "--reload", "gpg-agent"); // forgets passphrases
        GnuPG1 pgp2 = new GnuPG2(gpg.getPath());
        pgp2.signAndEncrypt("test", sender, receiver, PW);
        assertEquals(pgp2.getErrorString(), 0, pgp2.getExitCode());
        assertGpgReads(pgp2.getResult(), "test");
        // gpg 2 takes the passphrase from fd 0 only with loopback: GnuPG1 signs with the one kept
        // from GnuPG2's run, and its passphrase line must not reach the message
        GnuPG1 pgp1 = new GnuPG1(gpg.getPath());
        pgp1.signAndEncrypt("test", sender, receiver, PW);
        assertGpgReads(pgp1.getResult(), "test");
    }
}
