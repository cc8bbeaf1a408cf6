/*
 * Holds five strings, Id, Title, Heat, Weight and Pic, copied unchanged from the constructor
 * without validation.
 */
package COM.Valvavel.Module;

public class SportsList_Module {

	public String Id;
	public String Title;
	public String Heat;
	public String Weight;
	public String Pic;

	public SportsList_Module(String id, String title, String heat,
			String weight, String pic) {
		super();
		Id = id;
		Title = title;
		Heat = heat;
		Weight = weight;
		Pic = pic;
	}

}
