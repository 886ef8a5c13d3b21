/*
 * File helpers for an app data folder named selnotia on external storage. They copy files, create
 * directories and files, read filesystem capacity and delete directory trees. They also find or
 * clear the image cache folders img_wh32 and img. getSelnotiaImgPath creates the folder chain as a
 * side effect, and isSdCardMount treats a successful creation as the storage being mounted.
 */
package selnotia.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileIO
{
    public static String tag="FileIO-tag";
    /**
     * Copies in 4096-byte chunks until read returns -1, and dstFile is truncated and overwritten.
     * Both streams are closed in finally blocks with close errors ignored. Errors from opening,
     * reading or writing propagate to the caller.
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException
    {
        FileInputStream input = new FileInputStream(srcFile);
        try {
            FileOutputStream output = new FileOutputStream(dstFile);
            try {
                byte[] buffer = new byte[4096];
                int n = 0;
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                }
            } finally {
                if (null != output) {
                    try {
                        output.close();
						output = null;
                    } catch (IOException e) {
                    }
                }
            }
        } finally {
            if (null != input) {
                try {
                    input.close();
					input=null;
                } catch (IOException e) {
                }
            }
        }
     }
	 
    /**
     * Returns true for any existing path, even a plain file. Otherwise it returns the result of
     * mkdirs, which also creates missing parents.
     */
    public static boolean createDir(String dirName)
    {
        if(dirName == null)
            return false;
        File dir = new File(dirName);
        if(!dir.exists()){
    	    return dir.mkdirs();
        }
        else return true;
    }
	
    /**
     * True when the file already exists or was created; false for null or when creation throws.
     */
    public static boolean createFile(File file)
    { 
    	boolean ret = false;
    	try{
            if(file != null){
            	if(!file.exists()){ 
            	  ret = file.createNewFile();
        	    }
                else ret = true;
    	    }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
		return ret;
    }

    /**
     * Gives the total capacity of the filesystem holding the path, not the file's length: a block
     * size of 4096 with 1,000,000 blocks yields 4,096,000,000. The long locals keep the product
     * from overflowing int.
     */
    public static long getSize(File file)
    {
        if(file==null)
            return 0;
		
        StatFs fs = new StatFs(file.getPath());
        long block_size = fs.getBlockSize();   
        long count = fs.getBlockCount();
        return block_size * count;
    }
	
	public static String getSelnotiaImgPath()
	{
	    File sd_dir = Environment.getExternalStorageDirectory();
	    String path = sd_dir.getAbsolutePath()+"/selnotia";
	    if( !FileIO.createDir(path)){
	        return null;
	    }
		
	    path = sd_dir.getAbsolutePath()+"/selnotia/img_wh32";
		if( !FileIO.createDir(path))
			return null;
		
		return path;
	}
	
	/**
	 * Deletes depth-first, so each directory is empty before its own delete. Only the final delete
	 * of file decides the result; failures on children are not reported.
	 */
	public static boolean deleteFiles( File file )
	{
		if( file.isDirectory()){
			File[] files = file.listFiles();
			for( int i = 0 ; i < files.length ; i++ ){
				if( files[i].isDirectory())
					deleteFiles( files[i] );
				files[i].delete();
			}
			return file.delete();
		}
		else{
			return file.delete();
		}
	}
	
	public static boolean clearImageWH32Cache()
	{
	    File sd_dir = Environment.getExternalStorageDirectory();
	    String path = sd_dir.getAbsolutePath()+"/selnotia/img_wh32";
		File file = new File(path);
		// A missing cache counts as already cleared; a plain file at this path returns false and
		// is left untouched.
		if( !file.exists())
			return true;
  
		Log.d(tag,""+file+" is dir:"+file.isDirectory());
		
		if( file.isDirectory() )
			return deleteFiles( file );
		else return false;
	}
	
	public static boolean clearCommImageCache()
	{
	    File sd_dir = Environment.getExternalStorageDirectory();
	    String path = sd_dir.getAbsolutePath()+"/selnotia/img";
		File file = new File(path);
		if( !file.exists())
			return true;
  
		Log.d(tag,""+file+" is dir:"+file.isDirectory());
		
		if( file.isDirectory() )
			return deleteFiles( file );
		else return false;
	}
	
	public static boolean isSdCardMount()
	{
            return getSelnotiaImgPath() != null;
	}
	
	/**
	 * Unlike getSelnotiaImgPath, this creates nothing. Example: img_id a1 with fmt null resolves
	 * to <storage>/selnotia/img_wh32/a1.jpg, which is returned only if that file exists.
	 */
	public static File getSelnotiaImgFromSdk( String img_id, String fmt )
	{
		
	    File sd_dir = Environment.getExternalStorageDirectory();
	    String path = sd_dir.getAbsolutePath()+"/selnotia";
	    File f = new File(path);
		if( !f.exists())
			return null;
		
	    path = sd_dir.getAbsolutePath()+"/selnotia/img_wh32";
		 f = new File(path);
		 if( !f.exists())
			return null;
		 if( fmt == null )
		     fmt = "jpg";
		 
		 String full_name = path + "/" + img_id + "." + fmt;
		 Log.d(tag,"img-fileName:"+full_name);
		 f = new File(full_name);
		 if( !f.exists())
		     return null;
		 return f;
	
	}
	
}
