/*
 * Converts float angles between degrees and radians, computing in double and then narrowing.
 */
package application.com.bridatix.asp.graph.util;

public class Converter {
	
	public static float DegreeToRadian(float x)
	{
		return (float) (x * Math.PI / 180.0);
	}
	
	public static float RadianToDegree(float value)
	{
		return (float) (value * 180 / Math.PI);
	}
}
