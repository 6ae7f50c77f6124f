/*
 * Manual check that signs and encrypts the same short text with three GnuPG helper classes and
 * prints what each returns. The first two are built from an executable path and report their
 * result, error text and exit code through getters after signAndEncrypt. The third is built from
 * public and secret keyring paths and returns the result directly. The Bouncy Castle provider is
 * registered before any of them runs.
 */
package ru.seltevo.common.security;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.seltevo.bgbilling.test.security.GnuPG1;
import ru.seltevo.bgbilling.test.security.GnuPG2;

public class Test_GnuPG {

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());

		GnuPG1 pgp1 = new GnuPG1("/usr/bin/gpg");
		
		pgp1.signAndEncrypt("test", "F99D7F2B", "BCD3ACEF", "<passphrase>");
		System.out.println("result:\n" + pgp1.getResult() + "\n");
		System.out.println("error: " + pgp1.getErrorString() + "\n");
		System.out.println("exit: " + pgp1.getExitCode() + "\n");
		
		GnuPG2 pgp2 = new GnuPG2("/usr/bin/gpg");
		
		pgp2.signAndEncrypt("test", "F99D7F2B", "BCD3ACEF", "<passphrase>");
		System.out.println("result: " + pgp2.getResult() + "\n");
		System.out.println("error: " + pgp2.getErrorString() + "\n");
		System.out.println("exit: " + pgp2.getExitCode() + "\n");
		
		GnuPG pgp = new GnuPG("/home/user/.gnupg/pubring.gpg", "/home/user/.gnupg/secring.gpg");
		String result = pgp.signAndEncrypt("test".getBytes("utf-8"), "F99D7F2B", "BCD3ACEF", "<passphrase>");
		System.out.println(result);
	}
}
