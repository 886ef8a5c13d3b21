/*
 * Frames a JSON string as a byte packet and reads it back. The packet is a 4-byte big-endian
 * payload length, a 4-byte type, a 1-byte compressed flag, then the payload. Strings of
 * COMPRESS_MIN_LEN chars or more go through ZipUtils.gzip; shorter ones are encoded with charSet.
 * Both methods print any exception and return null instead of throwing.
 */
package selnotia.udp;

import selnotia.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SelnotiaUdpProtocol
{
    /*
        struct ibg_udp_pkg{
	  unsigned int len;
	  unsigned int type;
	
	  bool compressed;
    }
    */

    public final static int JSON_TYPE = 1;

    public static String charSet = "utf-8";
    /**
     * The threshold is compared against the char count, not the encoded byte count.
     */
    public static int COMPRESS_MIN_LEN = 256 ;
    public byte[] dataBuff = null;

    public int len;
    public int type;
    public boolean compressed;

    public static byte[] encodeJsonPkg( String json_str )
    {
      byte[] buff = null;
      try{
	if(json_str != null){
	  boolean compressed = true;
	  // Example: main's 45-char string stays uncompressed, so its packet is 9 header bytes plus 45
	  // UTF-8 bytes, 54 in all.
	  if( json_str.length() < COMPRESS_MIN_LEN ){
	    compressed =false;
	  }
	  byte [] data_buff = null;
	  if( compressed ){
	    data_buff = ZipUtils.gzip(json_str);
	  }
	  else{
	    data_buff = json_str.getBytes(charSet);
	  }
	  if( data_buff != null ){
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(out);
	    // The length written is that of the payload after any compression, not of the original
	    // string.
	    dos.writeInt( data_buff.length );
	    dos.writeInt( JSON_TYPE );
	    dos.writeBoolean(compressed);
	    dos.write( data_buff );
	    dos.flush();
	    dos.close();
	    buff = out.toByteArray();
	  }
	}
      }
      catch(Exception ex ){
	ex.printStackTrace();
      }
      return buff;
    }

    public static String decodeJsonPkg( byte [] data ){
      String json_str = null;
      try{
	if( data != null && data.length != 0 ){
	  ByteArrayInputStream input = new ByteArrayInputStream(data);
	  DataInputStream dis = new DataInputStream(input);
	  // Decoding takes every byte left after the 9-byte header as the payload, whatever this field
	  // says.
	  dis.readInt(); //length field, not used

	  int itype = dis.readInt();

	  if( itype == JSON_TYPE ){
	    boolean bCompress = dis.readBoolean();
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] buff = new byte[1024];
	    for(;;){
	      // read returns -1 once the array is exhausted, which ends the loop.
	      int iCnt = dis.read(buff,0,buff.length);
	      if( iCnt <= 0 ){
		break;
	      }
	      out.write( buff,0,iCnt );
	    }
	    if( bCompress ){
	      json_str = ZipUtils.gunzip( out.toByteArray() );
	    }
	    else{
	      json_str = out.toString(charSet);
	    }
	  }
	  else{
	    System.out.println("not json type:"+itype);
	  }
	}
      }
      catch(Exception ex ){
	ex.printStackTrace();
      }
      return json_str;
    }

    public static void main(String[] argv)
    {
        String json_str ="{'type':'keepalive','cmd':'from-shop-client'}";
	byte[] buff = SelnotiaUdpProtocol.encodeJsonPkg(json_str);
	System.out.println("json_str.len:"+json_str.length());
	System.out.println("pkg.len:"+buff.length);

	String tmp = SelnotiaUdpProtocol.decodeJsonPkg( buff );
	System.out.println("tmp.len:"+tmp.length());
	System.out.println("json_str:"+json_str);
	System.out.println(" tmp_str:"+tmp);
    }
};
