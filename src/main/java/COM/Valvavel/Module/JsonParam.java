package COM.Valvavel.Module;

import java.util.ArrayList;

public class JsonParam {
   public String Key;
   public String Value;
	
  
public JsonParam(String key,String value){
	   
	   this.Key=key;
	   this.Value=value;
	   
   }
  
 /**
  * Edits the given list in place and returns that same list. Removes every entry with a matching
  * key; a null key matches null keys.
  */
 public static ArrayList<JsonParam> removeParam(ArrayList<JsonParam> param,String Key){
	 for (int i=0 ; i<param.size() ; i++) {
		 String current = param.get(i).Key;
		 if (Key == null ? current == null : Key.equals(current)) {
			 param.remove(i);
			 // stay on the same index, the next element has shifted into it
			 i--;
		 }
    }
	 return param;
 }
}
