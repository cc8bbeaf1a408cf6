/*
 * Holds seven strings, filled all at once by the full constructor or left null by the no-argument
 * one.
 */
package COM.Valvavel.Module;

public class RecordContent_Module {

	/**
	 * Leaves every field null, so callers must assign the public fields before reading them.
	 */
	public RecordContent_Module() {
		super();
	}

	public String Datetime;
	public String Heat;
	public String Types;
	public String Weight;
	public String Title;
	public String Id;
	public String Spath;

	
	

	public RecordContent_Module(String datetime, String heat, String types,
			String weight, String title, String id, String spath) {
		super();
		Datetime = datetime;
		Heat = heat;
		Types = types;
		Weight = weight;
		Title = title;
		Id = id;
		Spath = spath;
	}	
}
