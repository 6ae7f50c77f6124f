package ru.seltevo.bgbilling.test.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Signs and encrypts text with the gpg 1 program, the passphrase handed over on its input
 * (--passphrase-fd 0).
 */
public class GnuPG1 {

	private final String gpgPath;
	private String result;
	private String errorString;
	private int exitCode;

	public GnuPG1(String gpgPath) {
		this.gpgPath = gpgPath;
	}

	/**
	 * Options that make gpg read the passphrase as the first line of its input.
	 */
	protected List<String> passphraseOptions() {
		return Arrays.asList("--passphrase-fd", "0");
	}

	/**
	 * Runs gpg in batch mode: the text (UTF-8) signed with signKeyId and encrypted to
	 * encryptKeyId, armoured. The named recipient key is trusted as given.
	 */
	public void signAndEncrypt(String text, String signKeyId, String encryptKeyId, String passphrase) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList(gpgPath, "--batch", "--no-tty", "--armor", "--trust-model", "always"));
		command.addAll(passphraseOptions());
		command.addAll(Arrays.asList("--local-user", signKeyId, "--recipient", encryptKeyId, "--sign", "--encrypt"));

		Process process = new ProcessBuilder(command).start();
		byte[] input = (passphrase + "\n" + text).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		Thread writer = pump(new ByteArrayInputStream(input), process.getOutputStream());
		Thread errorReader = pump(process.getErrorStream(), error);
		byte[] output = process.getInputStream().readAllBytes();
		writer.join();
		errorReader.join();

		exitCode = process.waitFor();
		result = new String(output, StandardCharsets.US_ASCII);
		errorString = new String(error.toByteArray(), Charset.defaultCharset());
	}

	private static Thread pump(InputStream in, OutputStream out) {
		Thread thread = new Thread(() -> {
			try (InputStream i = in; OutputStream o = out) {
				i.transferTo(o);
			} catch (IOException e) {
				// gpg stopped reading: its error output tells why
			}
		});
		thread.start();
		return thread;
	}

	public String getResult() {
		return result;
	}

	public String getErrorString() {
		return errorString;
	}

	public int getExitCode() {
		return exitCode;
	}
}
