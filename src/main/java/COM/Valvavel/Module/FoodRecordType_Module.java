/*
 * Pairs a record type code with its display title through getters and setters; because it is
 * Serializable, it can be put into an Intent or Bundle.
 */
package COM.Valvavel.Module;

import java.io.Serializable;

public class FoodRecordType_Module implements Serializable {
	private String types;
	private String typesTitle;
	
	public FoodRecordType_Module(String types,String typesTitle)
	{
		this.types=types;
		this.typesTitle = typesTitle;
	}
	
	public String getTypes()
	{
		return types;	
	}
	
	public String getTypesTitle()
	{
		return typesTitle;
	}
	
	public void setTypes(String types)
	{
		this.types = types;
	}

	
	public void setTypesTitle(String typesTitle)
	{
		this.typesTitle = typesTitle;
	}

}
