/*
 * Holds five public text fields for one payment item, all filled by its only constructor, which
 * copies each argument unchanged.
 */
package COM.Valvavel.Module;

public class Alipay_Module {
	public String Title = "";
	public String Price = "";
	public String Time = "";
	public String Content = "";
	public String Viptype = "";

	public Alipay_Module(String title, String price, String time,
			String content, String viptype) {
		Title = title;
		Price = price;
		Time = time;
		Content = content;
		Viptype = viptype;
	}
}
