/*
 * Validates user input. A phone number must be 11 or 12 digits and nothing else. A name or
 * password must be non-empty, with its length plus its CJK count at most 32, so each CJK char
 * counts double: 16 CJK chars pass and 17 fail.
 */
package selnotia.util;

public class PhoneUserFormat extends MyFormat
{
    public static final boolean checkPhone(String phone_number)
    {
	boolean bRet = false;
	if( phone_number != null ){
	    bRet = phone_number.matches("\\d{11,12}");
	}
	return bRet;
    }
    
    public static final boolean checkName(String user_name)
    {
	boolean bRet = false;
	if( user_name != null ) {
	    if( user_name.length() > 0 ){
		int cnt = getCountOfChineseChar(user_name);
		bRet = ( user_name.length() + cnt <= 32);
	    }
	}
	return bRet;
    }

    public static final boolean checkPwd(String pwd)
    {
	boolean bRet = false;
	if( pwd != null ) {
	    if( pwd.length() > 0 ){
		int cnt = getCountOfChineseChar(pwd);
		bRet = ( pwd.length() + cnt <= 32);
	    }
	}
	return bRet;
    }
};
