package ru.seltevo.bgbilling.test.security;

import java.util.Arrays;
import java.util.List;

/**
 * Signs and encrypts text with the gpg 2 program, which takes the passphrase from its input only
 * with --pinentry-mode loopback.
 */
public class GnuPG2 extends GnuPG1 {

	public GnuPG2(String gpgPath) {
		super(gpgPath);
	}

	@Override
	protected List<String> passphraseOptions() {
		return Arrays.asList("--pinentry-mode", "loopback", "--passphrase-fd", "0");
	}
}
