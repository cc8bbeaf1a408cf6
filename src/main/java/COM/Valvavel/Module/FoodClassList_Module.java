/*
 * Pairs a food class id with its title, both kept as strings.
 */
package COM.Valvavel.Module;

public class FoodClassList_Module {
	public String Id;
	public String Title;

	public FoodClassList_Module(String id,String title){
		this.Id = id;
		this.Title = title;
	}
}
