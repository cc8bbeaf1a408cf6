/* Part of the stand-in server (see FoodAppServer): what the start needs. */
package standin;

public class InfraApi {
	/** The version the stand-in offers; the app is 3.45, so it is never newer. */
	static final String LATEST = "3.45";

	public static void register(FoodAppServer s) {
		s.on(FoodAppServer.API + "vipdatetime.ashx", r -> s.store.vipFields(s.store.auth(r)));
		s.on(FoodAppServer.API + "checkversionurl.ashx", r -> LATEST + "|http://www.foodapp.example/download/FitMiss.apk|");
	}
}
