/*
 * Holds three strings exactly as passed to the constructor; nothing is parsed, checked or
 * defaulted.
 */
package COM.Valvavel.Module;

public class QuestionNotice_Module {

	public String Tid;
	public String Datetime;
	public String Username;
	
	
	
	
	public QuestionNotice_Module(String tid, String datetime, String username) {
		super();
		Tid = tid;
		Datetime = datetime;
		Username = username;
	}
	
	
			
}
