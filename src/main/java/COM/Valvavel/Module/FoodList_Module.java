/*
 * Holds one food list entry as public strings, a summary subset of the detail record's fields,
 * copied in constructor order without parsing or checks.
 */
package COM.Valvavel.Module;

public class FoodList_Module {
	
	public String Id;
	public String Title;
	public String Heat;
	public String Weight;
	public String Pic;
	public String Classtitle1;
	public String Classtitle2;
	public String Cal;


	public FoodList_Module(String id,String title,String heat,String weight,String pic,String classtitle1,String classtitle2,String cal){
		
		this.Id = id;
		this.Title = title;
		this.Heat = heat;
		this.Weight = weight;
		this.Pic = pic;
		this.Classtitle1 = classtitle1;
		this.Classtitle2 = classtitle2;
		this.Cal =cal;
		
	}
}
