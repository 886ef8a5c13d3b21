/*
 * Computes the great-circle distance in metres between two points given as longitude and latitude
 * in degrees, using the haversine formula.
 */
package selnotia.util;

public class GPSTool
{
	// 根据经纬度计算两点之间距离(返回单位是米)
	public static double calcDistance(double lon1, double lat1, double lon2,
			double lat2)
	{
		double x1, y1, x2, y2;
		double range;
		double radLatDiff;
		double radLonDiff;
		double temp;

		range = 12756.276;
		// 赤道直径
		x1 = lon1;
		y1 = lat1;
		x2 = lon2;
		y2 = lat2;

		y1 = (y1 * Math.PI) / 180.0;
		y2 = (y2 * Math.PI) / 180.0;
		radLatDiff = y1 - y2;
		radLonDiff = ((x1 * Math.PI) / 180.0) - ((x2 * Math.PI) / 180.0);

		temp = Math.asin(Math.sqrt(Math.pow(Math.sin(radLatDiff / 2.0), 2.0)
						+ Math.cos(y1) * Math.cos(y2)
						* Math.pow(Math.sin(radLonDiff / 2.0), 2.0)));
		// The asin of the haversine term is half the central angle, so the diameter times it gives
		// kilometres, and times 1000 gives metres.
		return range * temp * 1000.0;
	}
}
