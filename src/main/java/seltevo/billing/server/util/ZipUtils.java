/*
 * Reads one entry from a zip stream, writes a name-to-bytes map into a zip file on disk, and reads
 * a whole zip file back into such a map. Every method prints and swallows exceptions, so on
 * failure getEntry returns null, doZip still returns the path and unZip returns what it read so
 * far.
 */
package seltevo.billing.server.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.seltevo.common.Utils;

public class ZipUtils {
	
	/**
	 * The stream only moves forward: each getEntry call resumes after the last entry read, so
	 * earlier entries cannot be fetched again.
	 */
	private ZipInputStream _zis;

	public ZipUtils( InputStream is ) 
	{
		try 
		{
			_zis = new ZipInputStream(is);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public byte[] getEntry(String entryName) 
	{
		ZipEntry ze = null;
		byte[] result = null;
		if ( _zis != null ) 
		{
			try {
			while( ( ze = _zis.getNextEntry()) != null ) {
					// A null entryName takes the next remaining entry, whatever its name.
					if (entryName == null || ze.getName().equals( entryName )) {
						result = Utils.readByBlock(_zis );
						break;
					}
			   }
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	public static String doZip( Map<String, byte[]> map, String folderPath, String patternTitle) {
		// The target path is folderPath, the platform separator, then patternTitle.
		String filePath = folderPath+File.separator+patternTitle;
		try
		{
			File f = new File(filePath);
			f.createNewFile();
			FileOutputStream dest = new FileOutputStream(f);
			try (ZipOutputStream zipOut = new ZipOutputStream( new BufferedOutputStream(dest)))
			{
				zipOut.closeEntry();

				// Entries are written in the map's iteration order.
				for(String key : map.keySet()) 
				{
					ZipEntry zipEntry = new ZipEntry(key);
					zipOut.putNextEntry(zipEntry);
					byte[] b = map.get(key);
					zipOut.write(b, 0, b.length);
					zipOut.closeEntry();
				}

				zipOut.flush();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return filePath;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, byte[]> unZip(String filePath) {
		
		Map<String,byte[]> map = new HashMap<String, byte[]>();
		try (ZipFile zipFile = new ZipFile(filePath)) {
			// The cast is needed because entries() is typed as an enumeration of ZipEntry
			// subtypes.
			Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>) zipFile.entries();
			while(enumeration.hasMoreElements()) {
				ZipEntry zipEntry = enumeration.nextElement();
				
				// A repeated entry name overwrites the earlier bytes in the map.
				map.put(zipEntry.getName(), Utils.readByBlock(zipFile.getInputStream(zipEntry)));
				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return map;
	}
}
