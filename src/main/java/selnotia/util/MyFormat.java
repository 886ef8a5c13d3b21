/*
 * String and number helpers. They count CJK ideographs and check whether text parses as an integer
 * or a double. They measure and truncate text where each CJK char counts as two width units, and
 * double single quotes for SQL literals. They also round doubles and format metre distances with
 * Chinese unit suffixes.
 */
package selnotia.util;

import java.math.BigInteger;

public class MyFormat
{

    public final static int getCountOfChineseChar(String str)
    {
	int count = 0;
	if( str != null ){
	    int len = str.length();
	    for( int i = 0 ; i < len ; i++ ){
		char ch = str.charAt(i);
		count += ( ( ch >= 0x4e00 && ch <= 0x9fbb) ? 1 : 0 );
	    }
	}
	return count;
    }
    
    public final static boolean isNumber(String num)
    {
	boolean bRet = false;
	try{
		// A null or non-integer string makes the constructor throw, which is caught, so the result
		// is false; integers of any size pass.
		BigInteger  bint = new BigInteger( num );
		bRet = true;
	}
	catch(Exception ex){
	}
	return bRet;    
    }
    
    public final static boolean isDouble(String num)
    {
	boolean bRet = false;
	if( num != null ) {
	    try{
		Double dval = new Double(num);
		bRet = true;
	    }
	    catch(Exception ex){
	    }
	}
	return bRet;
    }

    protected static boolean isChineseCode( char c )
    {
	if( ( c >= 0x4e00 &&
	      c <= 0x9fb0 ) || 
	    ( c >= 0x0d48 &&
	      c <= 0x4db6 ) ){
	    return true;
	}
	return false;
    }

    public final static int GetChineseStrLen( String s )
    {
	int iLen = 0;
	if( s != null ){
	    char[] strs = s.toCharArray();
	    for( int i = 0; i < strs.length ; i++ ){
		if( isChineseCode(strs[i]) )
		    iLen += 2;
		else iLen += 1;
	    }
	    // The width is in full-width units, rounded up: ab中 gives 1+1+2=4, so 2, and a中 gives 3,
	    // also 2.
	    return (iLen+1)/2;
	}
	return 0;
    }

    public final static String  GetSubChineseStr( String s, int iMaxLen )
    {
	int iLen = 0;
	if( s != null ){
	    char[] strs = s.toCharArray();
	    // The result always has iMaxLen chars, with unused slots left as NUL. Example: 中中a with
	    // iMaxLen 3 copies 中, stops when the width 4 exceeds 3, and returns 中 followed by two
	    // NULs.
	    char[] news = new char[iMaxLen];
	    for( int i = 0; i < strs.length ; i++ ){
		if( isChineseCode(strs[i]) ){
		    iLen += 2;
		}
		else iLen += 1;
	  
		if( iLen > iMaxLen ){
		    news[iMaxLen-1] = 0;
		    break;
		}

		news[i] = strs[i];
		if( iLen == iMaxLen )
		    break;
	    }
	  
	    return String.valueOf(news);
	}
	return null;
    }
  
    /**
     * SQLite writes a quote inside a string literal as two quotes; a backslash stays as it is.
     */
    public final static String  GetSqlInsertSafeString( String s )
    {
	if(s != null)
	    return s.replace("'", "''");
	return s;
    }
  
    public final static boolean isEmptyStr( String s )
    {
	if( s == null || s.equals("") )
	    return true;
	else return false;
    }

    public final static String getEmptyStr( String s )
    {
	if( MyFormat.isEmptyStr( s ) ){
	    return "";
	}
	else return s;
    }
    
    public final static String getHeadStrFast(String s,int l)
    {
	if (s != null && l > 0) {
	    char[] strs = s.toCharArray();
	    int j = 0;
	    for (int i = 0; i < strs.length; i++) {
		if (strs[i] <= '\u9fa5' && strs[i] >= '\u4e00') {
		    j += 2;
		} else {
		    j += 1;
		}
		// Once the width reaches l with characters still left, it cuts before index i-3 and
		// appends three dots: abcdefgh with l 6 stops at i 5 and returns ab followed by the dots.
		if( j >= l && strs.length > i + 1 ){
		    return s.substring(0, Math.max(0, i - 3)) + "...";
		} 
	    }
	} else
	    return null;
	return s;
    }
  
    public final static String  getHeadStr(String s,int l)
    {
	String temp = s;
	// Replacing each CJK char with zz makes length() equal the display width. The loop drops one
	// char from the end until the text fits: 中文ab with l 3 ends at 中.
	if (temp.replaceAll("[\u4e00-\u9fa5]", "zz").length() > l) {
	    for (int i = temp.length(); i >= 0; i--) {
		temp = temp.substring(0, i);
		if (temp.replaceAll("[\u4e00-\u9fa5]", "zz").length() <= l) {
		    return temp;
		}
	    }
	    return "";
	}
	return temp;
    }
    public final static double getDoubleScaleVal( double v, int n )
	{
		double newVal = 0.00;
		// BigDecimal(double) takes the double's exact binary value, so HALF_UP rounds that value
		// rather than its decimal spelling.
		java.math.BigDecimal   bd   =   new   java.math.BigDecimal( v );
		newVal = bd.setScale( n, bd.ROUND_HALF_UP   ).doubleValue();
		return newVal;
	}
	
    public static String getFriendlyDistance( int distance )
    {
	if( distance < 1000 ){
	    // Rounds up to the next 10 m: 101 gives 110米, and 100 stays 100米.
	    return ((distance+9)/10)*10 +"米";
	}
	else if( distance < 10000 ){
	    double t = (double)distance / 1000.0;
	    return getDoubleScaleVal( t , 1 ) + "公里";
	}
	else{
	    if(distance < 10000000) {
		// Integer division drops the remainder: 13100 gives 13公里.
		int dkm = distance / 1000;
		return dkm +"公里";
	    }
	    else{
		// One 万公里 is 10,000 km, or 10,000,000 m: 45123400 gives 4.51万公里.
		double dkm = distance / 10000000.0;
		return getDoubleScaleVal( dkm, 2 ) + "万公里";
	    }
	} 
    }

  public static void main(String[] argv)
  {
	int[] input={
	     100,1030,1050,1100,1203,1501,2000,2500,9650,9056,10001,12000,13100,500000,1530000,45123400,81111335
	};
	
	for(int i = 0 ; i < input.length ; i++ ){
	      System.out.println(input[i]+":\t"+getFriendlyDistance(input[i]));
	}
  }
};
