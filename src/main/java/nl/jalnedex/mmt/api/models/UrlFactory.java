/*
 * Builds URLs for in-app web pages. Most start from getUrlHost plus a relative path and then add
 * mode=contentonly, the user guid, the device id and the version code. The public getUrl appends
 * any extra query text verbatim at the end, so that text must begin with "&". showMobielProfiel
 * builds its URL from a fixed host instead.
 */
package nl.jalnedex.mmt.api.models;

import nl.jalnedex.core.BaseApplication;

public class UrlFactory {

	public static String showInfoHome(BaseApplication baseApplication) {
		return getUrl(baseApplication,"/");
	}
	
	public static String showInfoHartslagmeter(BaseApplication baseApplication) {
		return getUrl(baseApplication,"/go/i/hartslagmeter");
	}
	
	public static String showGroepsTrainingDetails(BaseApplication baseApplication, String trainingId) {
    	// The id is concatenated without escaping, so it must already be URL-safe.
    	return getUrl(baseApplication,"/mobiel/groepen/training/" + trainingId);
	}
	
	public static String showMobielProfiel(BaseApplication baseApplication) {
		// The host is fixed here, not taken from getUrlHost, but the query parameters match
		// getUrl.
		final String url = "https://events-appsite.example/inapp/profile?mode=contentonly&userGuid=" + baseApplication.getUserGuid() + "&uniqueDeviceId=" + baseApplication.getDeviceGuid()	+ "&versionCode=" + baseApplication.getVersieCode();
		return url;
	}
	
	public static String showTijdDetails(BaseApplication baseApplication, String inschrijvingId) {
		return getUrl(baseApplication,"/mobiel/mtijden/tijddetails/" + inschrijvingId);
	}
	
	public static String showInschrijvingDetails(BaseApplication baseApplication, String inschrijvingId) {
		return getUrl(baseApplication,"/mobiel/mtijden/inschrijvingdetails/" + inschrijvingId);
	}

	public static String showParcoursDetails(BaseApplication baseApplication, String trainingId) {
		return getUrl(baseApplication,"/mobiel/mtijden/parcoursdetails/" + trainingId);
	}

	public static String showTrainingDetails(BaseApplication baseApplication, String trainingId) {
		return getUrl(baseApplication,"/mobiel/mhardlopen/training/" + trainingId);
	}

	private static String getUrl(BaseApplication baseApplication, String relativeUrl) {
		return getUrl(baseApplication,relativeUrl,"");
	}
	
	public static String getUrl(BaseApplication baseApplication, String relativeUrl, String queryParameters) {
		// For example, host H and path "/mobiel/mtijden/tijddetails/7" with extra "&x=1" give
		// H/mobiel/mtijden/tijddetails/7?mode=contentonly&userGuid=U&uniqueDeviceId=D&versionCode=V&x=1.
		return baseApplication.getUrlHost() + relativeUrl + "?mode=contentonly&userGuid=" + baseApplication.getUserGuid()	+ "&uniqueDeviceId=" + baseApplication.getDeviceGuid()	+ "&versionCode=" + baseApplication.getVersieCode() + queryParameters;
	}

}
