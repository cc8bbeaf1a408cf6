package COM.Valvavel.Module;

/**
 * Plain holder of notice values, kept as strings exactly as passed in; the id is not kept (the
 * notice list carries none and nothing reads it).
 */
public class FoodShowNotice_Module {

	public String Messageid;
	public String Userlist;
	public String Datetime;
	public String Blogusername;
	public String Infoid;
	public String Foodshowid;
	public String From; 
	public String Message;
	public String Username;
	
	
	
	
	
	
	/**
	 * Every parameter is a String, so swapped arguments compile silently; keep the declared order.
	 */
	public FoodShowNotice_Module(String id, String messageid, String userlist,
			String datetime, String blogusername, String infoid,
			String foodshowid, String from, String message, String username) {
		super();
		Messageid = messageid;
		Userlist = userlist;
		Datetime = datetime;
		Blogusername = blogusername;
		Infoid = infoid;
		Foodshowid = foodshowid;
		From = from;
		Message = message;
		Username = username;
	}
	
	
			
}
