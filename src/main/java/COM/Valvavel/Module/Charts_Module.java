/*
 * Holds one chart point as a date-time string and a value string.
 */
package COM.Valvavel.Module;

public class Charts_Module {
	public String Datetime;
	public String Value;
	
	public Charts_Module(String datetime,String value){
		this.Datetime = datetime;
		this.Value = value;
	}
}
