/*
 * Holds every field of one food detail record as public strings, which the constructor sets once
 * in parameter order. No value is parsed or checked, so numeric fields such as Heat, Weight and
 * Cal stay as text, and any field may be null.
 */
package COM.Valvavel.Module;

public class FoodContent_Module {
	
	public String Id;
	public String Title;
	public String Heat;
	public String Weight;
	public String Pic;
	public String Classtitle1;
	public String Classtitle2;
	public String Jieshao;
	public String Yyjz;
	public String Anothername;
	public String Cal; //钙
	public String Syxg;
	public String Syrq;
	public String Gongxiao;
	public String Yuanliao;
	public String Zhuliao;
	public String Fuliao;
	public String Tiaoliao;
	public String Tag;
	public String Kouwei;
	public String Swzf;
	
	/**
	 * All 21 parameters are strings, so swapping two arguments still compiles; they map one for
	 * one, in order, onto the fields above.
	 */
	public FoodContent_Module(String id,
							String title,
							String heat,
							String weight,
							String pic,
							String classtitle1,
							String classtitle2,
							String jieshao,
							String yyjz,
							String anothername,
							String cal,
							String syxg,
							String syrq,
							String gongxiao,
							String yuanliao,
							String zhuliao,
							String fuliao,
							String tiaoliao,
							String tag,
							String kouwei,
							String swzf){
		
		this.Id = id;
		this.Title = title;
		this.Heat = heat;
		this.Weight = weight;
		this.Pic = pic;
		this.Classtitle1 = classtitle1;
		this.Classtitle2 = classtitle2;
		this.Jieshao = jieshao;
		this.Yyjz = yyjz;
		this.Anothername = anothername;
		this.Cal = cal;
		this.Syxg = syxg;
		this.Syrq = syrq;
		this.Gongxiao = gongxiao;
		this.Yuanliao = yuanliao;
		this.Zhuliao = zhuliao;
		this.Fuliao = fuliao;
		this.Tiaoliao = tiaoliao;
		this.Tag = tag;
		this.Kouwei = kouwei;
		this.Swzf = swzf;
		
	}
}
