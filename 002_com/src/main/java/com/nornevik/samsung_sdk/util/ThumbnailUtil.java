/*
 * Maps a numeric media type to the thumbnail spec string that is requested for it; codes 0 to 9
 * each have their own spec.
 */
package com.nornevik.samsung_sdk.util;

public class ThumbnailUtil {
	
	public static String getThumbnailType(int media_type) {
		String thumbType;
		switch (media_type) {
		case 0:
			thumbType = "50x50q90";
			break;
		case 1:
			thumbType = "200x200q90";
			break;
		case 2:
			thumbType = "970x970q90";
			break;
		case 3:
			thumbType = "1200x1200q70";
			break;
			
		case 4:
			thumbType = "80x80xzq90";
			break;
		case 5:
			thumbType = "32x32q90";
			break;
		case 6:
			thumbType = "270x270xzq90";
			break;
		case 7:
			thumbType = "580x580xzq90";
			break;
		case 8:
			thumbType = "120x120xzq90";
			break;
		case 9:
			thumbType = "2200x2200q70";
			break;
		// Unknown codes fall back to the same spec as code 3.
		default:
			thumbType = "1200x1200q70";
		}
		return thumbType;
	}
}
