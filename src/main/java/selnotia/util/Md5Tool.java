/*
 * Computes MD5 digests of bytes or strings and renders them as lowercase hex; md5_16bits keeps hex
 * characters 8 to 23 of the 32-character form.
 */
package selnotia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Tool
{
    public static byte[] md5_32bits( byte[] bytes )
    {
	MessageDigest md ;
	try {
	    md = MessageDigest.getInstance("MD5");
	    md.update(bytes);
	    return md.digest();
	}
	catch(NoSuchAlgorithmException ex){
	    ex.printStackTrace();
	}
	return null;
    }

    public static String Bytes2String(byte[] b) {
	    if( b != null ){
		    StringBuffer buf = new StringBuffer("");
		    for (int offset = 0; offset < b.length; offset++) {
			      int i = b[offset];
			      // Maps the signed byte to 0–255, so -1 becomes 255 and prints as ff. Values
			      // under 16 get a leading zero, so every byte gives two characters.
			      if (i < 0) i += 256;
			      if (i < 16) buf.append("0");
			      buf.append(Integer.toHexString(i));
		      }
		    return buf.toString();
		}
		else return null;
  }

    public static String md5_32bits( String txt )
    {
	if( txt == null )
	    return null;
	// getBytes uses the platform default charset, so non-ASCII text can hash differently across
	// platforms.
	byte[] bytes = txt.getBytes();
	byte[] b = md5_32bits( bytes );
	return Bytes2String( b );
    }

    public static String md5_16bits( String txt )
    {
	String md5_32_str = null;
	if( txt == null )
	    return null;
	
	byte[] bytes = txt.getBytes();
	byte[] b = md5_32bits( bytes );
	md5_32_str = Bytes2String( b );

	if( md5_32_str != null )
	    return md5_32_str.substring(8,24);
	return null;
    }
};
