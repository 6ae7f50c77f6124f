package seltevo.billing.common.protocol.barcode;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of barcode:TYPE|[WxH|]code URLs: the connection draws the code as a GIF image.
 */
public class Handler extends URLStreamHandler {

	/**
	 * All the text after "barcode:" is the path, "?" and "#" included: they belong to the code.
	 */
	@Override
	protected void parseURL(URL url, String spec, int start, int limit) {
		setURL(url, url.getProtocol(), null, -1, null, null, spec.substring(start), null, null);
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new BarcodeUrlConnectionZxing(url);
	}
}
