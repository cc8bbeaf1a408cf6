/*
 * Holds eight strings copied unchanged from the constructor, so Views and Replies stay text and
 * are never parsed into numbers here.
 */
package COM.Valvavel.Module;

public class Question_Module {

	   public String Tid;
	   public String Datetime;
	   public String Username;
	   public String Message;
	   public String Title;
	   public String Views;
	   public String Replies;
	   public String From;
	   
	   /**
	    * The implicit super() call runs Object's constructor just as an explicit one would.
	    */
	   public Question_Module(String tid,String datetime,String username,String message,String title,String views,String replies,String from){
		   
		    Tid=tid;
		    Datetime=datetime;
		    Username=username;
		    Message=message;
		    Title=title;
		    Views=views;
		    Replies=replies;
		    From=from;
	   }
}
