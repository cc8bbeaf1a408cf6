/*
 * Accepts only digits, or digits with a decimal part; null, empty text, signs and ".5" are all
 * rejected.
 */
package COM.Valvavel.FunctionUtility;

/**
 * 判断输入是否为数字
 */
public class NumberBool {
	//整数
	public static boolean isNumeric(String str) {
		return str != null && str.matches("\\d+");
	}

	//小数
	public static boolean isFloat(String str) {
		return str != null && str.matches("\\d+(\\.\\d+)?");
	}
}
