package seltevo.billing.common.protocol.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class BarcodeUrlConnectionZxing extends URLConnection {
	
	private InputStream inputStream;

	public BarcodeUrlConnectionZxing(URL url) {
		super(url);
	}

	@Override
	public void connect() throws IOException {
		String path = url.getPath();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		String codeType;
		String code;
		int width = -1;
		int height = -1;
		try {
			int pos;

			// path format: type|[WxH|]code
			code = path;
			pos = code.indexOf('|');
			codeType = code.substring(0, pos);
			code = code.substring(pos+1);

			pos = code.indexOf('|');
			if(pos != -1) {
				final String sizes = code.substring(0, pos);
				code = code.substring(pos+1);
				String[] widthAndHeight = sizes.split("x");
				width = Integer.valueOf(widthAndHeight[0]);
				height = Integer.valueOf(widthAndHeight[1]);
			}

			code = code.replace("<SOH>", "\u0001");
	
			BitMatrix matrix = null;

			if (codeType.equalsIgnoreCase("128a") || codeType.equalsIgnoreCase("128")) {
				if(width == -1) width = 150;
				if(height == -1) height = 50;

				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 5);

				Code128Writer writer = new Code128Writer();
				matrix = writer.encode(code, BarcodeFormat.CODE_128, width, height, hints);							
			} else if (codeType.equalsIgnoreCase("EAN-13") || codeType.equalsIgnoreCase("EAN13")) {
				code = code + calcChecksumEAN13(code);
				if(width == -1) width = 150;
				if(height == -1) height = 50;

				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 2);
				
				EAN13Writer writer = new EAN13Writer();
				matrix = writer.encode(code, BarcodeFormat.EAN_13, width, height, hints);
			} else if (codeType.equalsIgnoreCase("EAN-8") || codeType.equalsIgnoreCase("EAN8")) {
				code = code + calcChecksumEAN8(code);
				if(width == -1) width = 100;
				if(height == -1) height = 50;

				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 2);
				
				EAN8Writer writer = new EAN8Writer();
				matrix = writer.encode(code, BarcodeFormat.EAN_8, width, height, hints);
			} else if (codeType.equalsIgnoreCase("2of5i") || codeType.equalsIgnoreCase("2of5") || codeType.equalsIgnoreCase("ITF")) {
				if(width == -1) width = 150;
				if(height == -1) height = 50;

				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 2);	
				
				ITFWriter writer = new ITFWriter();
				matrix = writer.encode(code, BarcodeFormat.ITF, width, height, hints);
			} else if(codeType.equalsIgnoreCase("QR") || codeType.equalsIgnoreCase("QRcode") || codeType.equalsIgnoreCase("QR-code")){
				if(width == -1) width = 150;
				if(height == -1) height = 150;

				Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
				hints.put(EncodeHintType.MARGIN, 2);
				hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");
				
				QRCodeWriter writer = new QRCodeWriter();
				matrix = writer.encode(code, BarcodeFormat.QR_CODE, width, height, hints);
			} else if(codeType.equalsIgnoreCase("PDF417")){
				if(width == -1 ) width = 150;
				if(height == -1 ) height = 50;
				
				Map<EncodeHintType, Object> hints = new HashMap<>();
				hints.put(EncodeHintType.MARGIN, 2);
				hints.put(EncodeHintType.PDF417_COMPACT, false);
				hints.put(EncodeHintType.CHARACTER_SET,"UTF-8");
				
				PDF417Writer writer = new PDF417Writer();
				matrix = writer.encode(code, BarcodeFormat.PDF_417, width, height, hints);				
				
			} else {
				throw new IOException("unknown barcode type \"" + codeType
						+ "\"");
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream(2000);
			MatrixToImageWriter.writeToStream(matrix, "gif", bos);
			inputStream = new ByteArrayInputStream(bos.toByteArray());
			connected = true;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (!connected) {
			connect();
		}
		return inputStream;
	}

	@Override
	public String getContentType() {
		return "image/gif";
	}

	private static int calcChecksumEAN13(final String first12digits) {
		char[] data = first12digits.toCharArray();
		if (data.length != 12) {
			throw new IllegalArgumentException("FIXME");
		}
		return calcChecksumUPC(data);
	}

	private static int calcChecksumEAN8(final String first7digits) {
		char[] data = first7digits.toCharArray();
		if (data.length != 7) {
			throw new IllegalArgumentException("FIXME");
		}
		return calcChecksumUPC(data);
	}

	private static int calcChecksumUPC(final char[] data) {
		for (int i=0; i<data.length; i++) {
			if (data[i] < '0' || data[i] > '9') {
				throw new IllegalArgumentException("FIXME");
			}
		}
		int sum = 0;
		for (int i = data.length - 1; i >= 0; i--) {
			int digit = data[i] - '0';
			sum += (data.length - i) % 2 == 1 ? digit * 3 : digit;
		}
		int mod = sum % 10;
		return mod == 0 ? 0 : 10 - mod;
	}
}
