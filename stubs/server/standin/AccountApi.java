/* Part of the stand-in server (see FoodAppServer). */
package standin;

public class AccountApi {
	public static void register(FoodAppServer s) {
	}
}
