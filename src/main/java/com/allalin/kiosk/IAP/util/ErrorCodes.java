/*
 * Maps the integer error codes set by the kiosk tasks to short English messages for display. Any
 * value not listed, such as 0 or 11, falls to the default, so getMessage(11) returns "Unknown
 * error (11)".
 */
package com.allalin.kiosk.IAP.util;

/**
 * Messages for the error codes the kiosk tasks leave in their static error_code fields.
 */
public class ErrorCodes {

	public static String getMessage(int code) {
		switch (code) {
			case 1:
				return "Invalid device type";
			case 2:
				return "Invalid token";
			case 3:
				return "Invalid application key";
			case 4:
				return "Invalid device identifier (uuid)";
			case 5:
				return "Invalid OS version";
			case 6:
				return "Could not build the request";
			case 7:
				return "Cannot connect to the server";
			case 8:
				return "HTTP protocol error";
			case 9:
				return "Network input/output error";
			// DownloadHandler's onPostExecute shows no toast for codes 10 and 14, so these two
			// messages reach the user only through whatever code reports unzip failures.
			case 10:
				return "Could not install the publication";
			case 12:
				return "Invalid device";
			case 13:
				return "Server error";
			case 14:
				return "The downloaded publication is not a valid archive";
			case 15:
				return "Invalid reply from the server";
			default:
				return "Unknown error (" + code + ")";
		}
	}
}
