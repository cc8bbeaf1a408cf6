/*
 * Holds eleven user strings copied unchanged from the constructor; nothing here ties Age to
 * Birthday or checks any value.
 */
package COM.Valvavel.Module;

public class Userinfo_Module {
		  public String Username;
		  public String Height;
		  public String Weight;
		  public String Email;
		  public String Sex;
		  public String Age;
		  public String Area1;
		  public String Area2;
		  public String Qishitizhong;
		  public String Mubiaotizhong;
		  public String Birthday;
		  
		  /**
		   * All eleven parameters are Strings in a fixed order, so a call site that swaps two,
		   * such as height and weight, still compiles and stores them crossed.
		   */
		  public Userinfo_Module(String username,String height,String weight,String email,String sex,String age,String area1,String area2,String qishitizhong,String mubiaotizhong,String birthday){
			
			 this.Username=username;
			  this.Height=height;
			  this.Weight=weight;
			  this.Email=email;
			  this.Sex=sex;
			  this.Age=age;
			  this.Area1=area1;
			  this.Area2=area2;
			  this.Qishitizhong=qishitizhong;
			  this.Mubiaotizhong=mubiaotizhong;
			  this.Birthday=birthday;
		  }
}
