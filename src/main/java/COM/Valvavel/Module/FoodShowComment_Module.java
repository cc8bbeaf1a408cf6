/*
 * Holds one comment on a food show post as public strings, including the ids linking it to its
 * post and message. The constructor copies its eight arguments in order without parsing, so Rating
 * and Datetime stay as text and may be null.
 */
package COM.Valvavel.Module;

public class FoodShowComment_Module {
	public String Username;   
	public String Datetime; 
	public String Rating;
	public String Message;
	public String From;
	public String Id;
	public String Foodshowid;
	public String Messageid; 
	
	public FoodShowComment_Module(String username,
							      String datetime,
							      String rating,
							      String message,
							      String from,
							      String id,
							      String foodshowid,
							      String messageid){
	  this.Username  = username;
	  this.Datetime  = datetime; 
	  this.Rating  = rating;
	  this.Message  = message;
	  this.From  = from;
	  this.Id  = id;
	  this.Foodshowid  = foodshowid;
	  this.Messageid  = messageid;  
	}
}
