/*
 * Copies the app's database file to and from a selnotia/data-bak folder on external storage.
 * backupData writes a date-stamped copy and a fixed-name copy; recoverData restores only from the
 * fixed-name copy.
 */
package selnotia.zu.pkg;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import selnotia.util.FileIO;
import selnotia.util.TimeTool;

import java.io.File;

public class BackupTool {

	public static String tag = "BackupTool-Tag";
	
	
	/**
	 * StatFs describes the filesystem that holds the path, so the logged size is that filesystem's
	 * block size times its block count.
	 */
	protected void printFileSizeToLog(File file) {

		if (file != null) {

			StatFs statFs = new StatFs(file.getPath());

			Long blockSize = (long) statFs.getBlockSize(); // 每一区块占有的大小
			Long totalBlocks = (long) statFs.getBlockCount(); // 区块的个数
			Long availableBlocks = (long) statFs.getAvailableBlocks(); // 可使用区块的个数

			Log.d(tag, "file-name:" + file.getAbsolutePath());
			Log.d(tag, "file-size:" + blockSize * totalBlocks);
		}

	}
	
	public static boolean recoverData(){
		
		boolean result = false;
		
		Log.d(tag, "into recoverData");
		
		File sdDir = Environment.getExternalStorageDirectory();
		String ibgDir = sdDir.getAbsolutePath() + "/selnotia/data-bak";
		
		Log.d(tag, "ibgDir:"+ibgDir);
		
		File commFile = new File(ibgDir+"/selnotia.shuiji.db.bak");
		
		if(!commFile.exists()){
			Log.d(tag,"commFile unExists!");
		} else {
			
			File dbFile = new File(Environment.getDataDirectory()+
					"/data/selnotia.shuiji.namespace/databases/selnotia.shuiji.db");
			
			// A missing database file is created first so it can be overwritten. Restoring is
			// refused when the backup is smaller than the current database, such as a 40 KB backup
			// over a 60 KB database. Copy errors are logged and leave the result false.
			if(!dbFile.exists() && !FileIO.createFile(dbFile)){
			
				Log.d(tag, "create files failed!");
				
			} else if ( FileIO.getSize(commFile) < FileIO.getSize(dbFile) ){
				
				Log.d(tag, " comFile size < dbFile! recover failed!");
			} else {
				
				
				try {
					FileIO.copyFile(commFile, dbFile);
					result = true;
					
				} catch (Exception e) {
					Log.d(tag, "" + e.getMessage());
				}
			}
		}
		
		return result;
	}
	
	public static boolean backupData(){

		boolean result = false;
		
		Log.d(tag, "into backupData");
		try {

			File sdDir = Environment.getExternalStorageDirectory();
			String ibgDir = sdDir.getAbsolutePath() + "/selnotia";
			if (FileIO.createDir(ibgDir)) {

				String ibgDataDir = sdDir.getAbsolutePath()
						+ "/selnotia/data-bak";
				if (FileIO.createDir(ibgDataDir)) {

					File dbFile = new File(Environment.getDataDirectory()
							+ "/data/selnotia.shuiji.namespace/databases/selnotia.shuiji.db");
					if (dbFile.exists()) {

						File dstFile = new File(ibgDataDir + "/"
								+ TimeTool.nowDate()
								+ "-selnotia.shuiji.db.bak");

						File commFile = new File(ibgDataDir
								+ "/selnotia.shuiji.db.bak");

						// Both targets must be created before anything is copied; if creating the
						// dated file fails, && skips the fixed-name one. Any exception is logged
						// and false is returned.
						if (FileIO.createFile(dstFile)
								&& FileIO.createFile(commFile)) {

							FileIO.copyFile(dbFile, dstFile);
							FileIO.copyFile(dbFile, commFile);
							
							result = true;
						}
					}
				}
			}
		} catch (Exception ex) {

			Log.d(tag, "" + ex.getMessage());
		}
		

		return result;
	}
	
}
