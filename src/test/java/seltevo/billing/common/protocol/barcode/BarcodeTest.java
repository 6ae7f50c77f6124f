/*
 * Opens barcode: URLs through a Handler and checks the bytes returned. Each supported type must
 * give a readable GIF, while a bad type or bad data must fail with IOException. QR output is
 * decoded back with zxing to confirm the text arrives unchanged.
 */
package seltevo.billing.common.protocol.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** barcode:TYPE|[WxH|]code URLs through the Handler the server installs for the barcode protocol. */
public class BarcodeTest {

    private static byte[] read(String code) throws Exception {
        // Passing the Handler to the URL constructor makes the barcode scheme work without
        // registering it globally.
        try (InputStream in = new URL(null, "barcode:" + code, new Handler()).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void typesGiveGifImagesAndUnknownTypeNone() throws Exception {
        for (String code : new String[] {"128|AB-12", "EAN-13|460123456789", "EAN-8|9638507", "ITF|12345678",
            "QR|text", "PDF417|text"}) {
            byte[] gif = read(code);
            // Every GIF file starts with the ASCII bytes GIF8.
            assertEquals(code, "GIF8", new String(gif, 0, 4, "US-ASCII"));
            assertNotNull(code, ImageIO.read(new ByteArrayInputStream(gif)));
        }
        // The optional WxH part sets the image size; a width of 230 comes out exactly.
        assertEquals(230, ImageIO.read(new ByteArrayInputStream(read("QR|230x120|text"))).getWidth());
        for (String code : new String[] {"UPC|123", "EAN-13|123"}) {
            // Both an unknown type and EAN-13 with only three digits must fail with IOException
            // from openStream.
            assertThrows(code, IOException.class, () -> read(code));
        }
    }

    @Test
    public void codeKeepsQueryAndFragment() throws Exception {
        // A URL containing ? and &, and non-ASCII text with #, must reach the encoder whole rather
        // than being cut at the query or fragment.
        for (String text : new String[] {"https://pay.example.ru/p?sum=100&id=5", "Заказ #15"}) {
            BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(read("QR|" + text))));
            assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
        }
    }
}
