/*
 * Holds one record as fourteen public, mutable strings, each copied unchanged from the matching
 * constructor argument, with no parsing, checking or defaults, so a null argument stays null.
 */
package COM.Valvavel.Module;

public class FoodShow_Module {
	public String Username;
	public String Datetime;
	public String Gongxian;
	public String Meili;
	public String Rating;
	public String Dpcount;
	public String Food;
	public String Sports;
	public String Message;
	public String Pic;
	public String From;
	public String Id;
	public String Infoid;
	public String Infodatetime;

	/**
	 * Every parameter is a String, so two arguments passed in the wrong order still compile; note
	 * that pic and from come before id.
	 */
	public FoodShow_Module(String username, String datetime, String gongxian,
			String meili, String rating, String dpcount, String food,
			String sports, String message,  String pic, String from, String id,String infoid,String infodatetime) {
		super();
		Username = username;
		Datetime = datetime;
		Gongxian = gongxian;
		Meili = meili;
		Rating = rating;
		Dpcount = dpcount;
		Food = food;
		Sports = sports;
		Message = message;
		Pic = pic;
		From = from;
		Id = id;
		Infoid=infoid;
		Infodatetime=infodatetime;

	}

}
