/*
 * Holds eight strings copied unchanged from the constructor; Weight, BMR and KK stay as text and
 * are never computed or checked here.
 */
package COM.Valvavel.Module;

public class RecordList_Module {

	public String Datetime;
	public String Food;
	public String Sports;
	public String Weight;
	public String BMR;
	public String KK;
	public String Id;
	public String Fsid;

	public RecordList_Module(String datetime, String food, String sports,
			String weight, String bMR, String kK, String id, String fsid) {
		super();
		Datetime = datetime;
		Food = food;
		Sports = sports;
		Weight = weight;
		BMR = bMR;
		KK = kK;
		Id = id;
		Fsid = fsid;
	}

}
