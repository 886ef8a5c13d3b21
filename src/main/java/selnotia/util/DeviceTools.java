/*
 * Reads the device manufacturer, model, device name and SDK level from Build and Build.VERSION
 * through reflection. Each single-value getter logs a failed lookup at debug level under tag and
 * returns null, or 0 for the SDK level. getDeviceInfo repeats all four lookups independently and
 * writes the results as one error-level log line.
 */
package selnotia.util;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

public class DeviceTools
{
  public static String tag = "DeviceTools-TAG";
  
  public static String getManufacturer()
  {
    String value = null;
	Class<Build> buildClass = android.os.Build.class;
	try{
	  Field manu_field = buildClass.getField("MANUFACTURER");
	    // MANUFACTURER is static, so Field.get ignores the Build instance passed in.
	    value = (String) manu_field.get(new Build());
		return value;
	}
	catch(Exception ex){
	  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	} 
    return null; 
  }
   
  public static String getModel()
  {
    String value=null;
    Class<Build> buildClass = android.os.Build.class;
    try{
			Field modelField = buildClass.getField("MODEL");
				 value =(String)modelField.get( new Build() );
	  }
	 catch(Exception ex){
	   Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	 }
      // Unlike the other getters, this one returns value directly, which is null after a failed
      // lookup.
      return value;
  }
    
  public static int getSdkVersion()
  {
    // The 3 is never returned: success returns the value read, and failure falls through to 0.
    int version = 3;
    Class<Build.VERSION> versionClass = android.os.Build.VERSION.class;
    try{
      Field sdkField = versionClass.getField("SDK_INT");
	  version = (Integer)sdkField.get(new Build.VERSION());
	  return version;
	}
	catch(Exception ex){
	  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	}
	return 0;    
  }
    
  public static String getDeviceModule()
  {
	String value=null;
	    Class<Build> buildClass = android.os.Build.class;
	    try
	    {	
			Field device_field = buildClass.getField("DEVICE");
				value = (String)device_field.get(new Build() );
				return value;
		}
	    catch(Exception ex)
	    {
			Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
		}
		return null;
	}
  
  public static void getDeviceInfo()
  {
    // Here the default 3 survives when the SDK_INT lookup fails, and it is the value that gets
    // logged.
    int sdk_version = 3;
    String manufacturer = null;
    String model = null;
    String device = null;
    Class<Build.VERSION> versionClass = android.os.Build.VERSION.class;
    try{
      Field sdkField = versionClass.getField("SDK_INT");
	  sdk_version = (Integer)sdkField.get(new Build.VERSION());
	}
	catch(Exception ex){
	  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	}
	
    Class<Build> build_class = android.os.Build.class;
	// Each field has its own try block, so one failed lookup leaves only that value null and the
	// others are still read.
	try{
	  Field manu_field = build_class.getField("MANUFACTURER");
	    manufacturer = (String) manu_field.get(new Build() );
	}
	catch(Exception ex){
	  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	}
	
	try{
		  Field modelField =  build_class.getField("MODEL");
			   model =(String)modelField.get(new Build() );
		 }
		 catch(Exception ex)
		 {
		  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
		 }
	
	 try{
		  Field device_field = build_class.getField("DEVICE");
			  device = (String)device_field.get(new Build() );
		 }
	     catch(Exception ex)
	     {
		  Log.d(tag,(ex != null)?ex.getLocalizedMessage():"null");
	     }
	 
	   // Logged at error level; a value whose lookup failed prints as null, or as 3 for the SDK
	   // level.
	   Log.e(tag,"牌子:"+manufacturer+" 型号:"+model+" SDK版本:"+sdk_version+" 模組号码:"+device);
	}
}
