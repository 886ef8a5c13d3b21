/*
 * Converts strings to compressed bytes and back through two independent pairs: gzip and gunzip use
 * the GZIP format, while zip and unzip wrap the text in one ZIP archive entry. Every method
 * encodes or decodes text with the shared charSet field, so a change between compressing and
 * decompressing garbles the result. Failures are caught rather than thrown: gunzip, zip and unzip
 * return null on IOException.
 */
package selnotia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Public and mutable; each method reads it at call time.
	 */
	public static String charSet="utf-8";
	/**
	 * Null or empty input returns null, not an empty stream, so gunzip(gzip("")) yields null.
	 */
	public static byte[]  gzip( String primStr ) {
		if (primStr == null || primStr.length() == 0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			gzip.write(primStr.getBytes(charSet));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (gzip != null) {
				try {
					gzip.close();
				} catch (IOException e) {
                                    e.printStackTrace();
				}
			}
		}

		// The bytes are taken after close so the GZIP trailer is included; reading earlier would
		// give a truncated stream.
		return out.toByteArray();
	}

	public static String  gunzip( byte[] compressed ) {
		if (compressed == null) {
			return null;
		}
		String decompressed = null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		GZIPInputStream ginzip = null;

		try {
			in = new ByteArrayInputStream(compressed);
			ginzip = new GZIPInputStream(in);

			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = ginzip.read(buffer)) > 0) {
				out.write(buffer, 0, offset);
			}
			// The string is decoded once after the loop, so multibyte characters split across
			// 1024-byte reads stay intact.
			decompressed = out.toString(charSet);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ginzip != null) {
				try {ginzip.close();} catch (IOException e) {}
			}
			if (in != null) {
				try {in.close();} catch (IOException e) {}
			}
			if (out != null) {
				try {out.close();} catch (IOException e) {}
			}
		}

		return decompressed;
	}
        
        /**
	 * 压缩字符串
	 */
	public static final byte[] zip(String str) {
		byte[] compressedData = null;
		if (str != null) {
			ByteArrayOutputStream bos = null;
			ZipOutputStream zip = null;
			try {
				bos = new ByteArrayOutputStream();
				zip = new ZipOutputStream(bos);
				// The entry name is fixed. unzip ignores names and reads only the first entry.
				zip.putNextEntry(new ZipEntry("0"));
				zip.write(str.getBytes(charSet));
				zip.closeEntry();
				// finish writes the archive's central directory before the bytes are copied out.
				zip.finish();
				compressedData = bos.toByteArray();
			} catch (IOException e) {
				compressedData = null;
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return compressedData;
	}

	/**
	 * 解压字符串
	 */
	public static final String unzip(byte[] compressedData) {
		String decompressedStr = null;
		if (compressedData != null) {
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = null;
			ZipInputStream zip = null;
			try {
				bos = new ByteArrayOutputStream();
				bis = new ByteArrayInputStream(compressedData);
				zip = new ZipInputStream(bis);
				// Only the first entry is read. If there is none, read returns -1 at once and the
				// result is an empty string.
				zip.getNextEntry();

				byte[] buf = new byte[1024];
				int len;

				while ((len = zip.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				decompressedStr = bos.toString(charSet);
			} catch (IOException e) {
				decompressedStr = null;
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return decompressedStr;
	}
}
