/*
 * Requires implementers to supply one method that returns an ArrayList of strings.
 */
package COM.Valvavel.Module;

import java.util.ArrayList;

public interface IListProperty {
	public ArrayList<String> getProperty();
}
