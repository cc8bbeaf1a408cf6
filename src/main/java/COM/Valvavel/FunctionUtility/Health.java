package COM.Valvavel.FunctionUtility;

import COM.Valvavel.Module.User;

import java.text.DecimalFormat;

/**
 * Static health formulas over User. Height is in centimetres; calHeightMi converts it to metres.
 */
public class Health {

	/**
	 * BMI results
	 * 
	 * @param user
	 *            User Data
	 * @return String
	 */
	public static String boolHealth(User user) {
		Double bmi = calBMI(user);
		// The thresholds are 18.5, 24 and 28. For example, 70 / (1.75 × 1.75) = 22.86 falls in the
		// second band. A zero height gives an infinite or NaN value, which falls to the last
		// branch.
		if (bmi < 18.5) {
			return "体重偏轻";
		} else if (bmi >= 18.5 && bmi < 24) {
			return "健康体重";
		} else if (bmi >= 24 && bmi < 28) {
			return "体重超重";
		} else {
			return "体型肥胖";
		}
	}

	/**
	 * High pulse range
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double highFat(User user) {
		// Upper bound = (200 − age) × 0.8. For example, age 30 gives 136; the lower bound with 0.6
		// gives 102.
		return (200 - user.getAge()) * 0.8;
	}

	/**
	 * Low pulse range
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double lowFat(User user) {
		return (200 - user.getAge()) * 0.6;
	}

	/**
	 * Standard healthy weight
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double standardHealthWeight(User user) {
		// Weight = 21.5 × metres². For example, 175 cm gives 21.5 × 3.0625 = 65.84.
		return 21.5 * calHeightMi(user.getHeight())
				* calHeightMi(user.getHeight());
	}

	/**
	 * Low healthy weight
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double lowHealthWeight(User user) {
		// Weight = 18.0 × metres². For example, 175 cm gives 55.125.
		return 18.0f * calHeightMi(user.getHeight())
				* calHeightMi(user.getHeight());
	}

	/**
	 * High healthy weight
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double highHealthWeight(User user) {
		// Weight = 23.9 × metres². For example, 175 cm gives 73.19.
		return 23.9 * calHeightMi(user.getHeight())
				* calHeightMi(user.getHeight());
	}

	/**
	 * BMI formula
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double calBMI(User user) {
		return user.getWeight()
				/ (calHeightMi(user.getHeight()) * calHeightMi(user.getHeight()));
	}

	/**
	 * Height converted from centimetres to metres
	 * 
	 * @param height
	 *            User height
	 * @return float
	 */
	public static float calHeightMi(float height) {

		// Float division, so 175 gives 1.75 rather than truncating to 1.
		return height / 100;
	}

	/**
	 * Format with one decimal digit
	 * 
	 * @param num
	 *            The digits
	 * @return String
	 */
	public static String saveOneDot(double num) {
		// "#.0" always prints exactly one decimal and no leading zero below 1. For example, 22.86
		// gives "22.9" and 0.5 gives ".5".
		DecimalFormat df = new DecimalFormat("#.0");
		return df.format(num);
	}

	/**
	 * The formula age
	 * 
	 * @param user
	 *            User Data
	 * @return int
	 */
	public static int calAge(User user) {
		int y = 0;
		// Maps an age to the bucket key used by calSex. Negative ages and ages above 80 both map
		// to 80.
		if (user.getAge() >= 0 && user.getAge() <= 2) {
			y = 1;
		} else if (user.getAge() >= 3 && user.getAge() <= 4) {
			y = 3;
		} else if (user.getAge() >= 5 && user.getAge() <= 6) {
			y = 5;
		} else if (user.getAge() >= 7 && user.getAge() <= 8) {
			y = 7;
		} else if (user.getAge() >= 9 && user.getAge() <= 10) {
			y = 9;
		} else if (user.getAge() >= 11 && user.getAge() <= 12) {
			y = 11;
		} else if (user.getAge() >= 13 && user.getAge() <= 14) {
			y = 13;
		} else if (user.getAge() >= 15 && user.getAge() <= 16) {
			y = 15;
		} else if (user.getAge() >= 17 && user.getAge() <= 18) {
			y = 17;
		} else if (user.getAge() == 19) {
			y = 19;
		} else if (user.getAge() >= 20 && user.getAge() <= 24) {
			y = 20;
		} else if (user.getAge() >= 25 && user.getAge() <= 29) {
			y = 25;
		} else if (user.getAge() >= 30 && user.getAge() <= 34) {
			y = 30;
		} else if (user.getAge() >= 35 && user.getAge() <= 39) {
			y = 35;
		} else if (user.getAge() >= 40 && user.getAge() <= 44) {
			y = 40;
		} else if (user.getAge() >= 45 && user.getAge() <= 49) {
			y = 45;
		} else if (user.getAge() >= 50 && user.getAge() <= 54) {
			y = 50;
		} else if (user.getAge() >= 55 && user.getAge() <= 59) {
			y = 55;
		} else if (user.getAge() >= 60 && user.getAge() <= 64) {
			y = 60;
		} else if (user.getAge() >= 65 && user.getAge() <= 69) {
			y = 65;
		} else if (user.getAge() >= 70 && user.getAge() <= 74) {
			y = 70;
		} else if (user.getAge() >= 75 && user.getAge() <= 80) {
			y = 75;
		} else {
			y = 80;
		}
		return y;
	}

	/**
	 * S value
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double calSex(User user) {
		double y = 0;
		if (user.getSex()) {

			// Every value calAge can return has a case here, so y is always set from the table.
			// getSex() true selects this table.
			switch (calAge(user)) {
			case 1:
				y = 53.0;
				break;
			case 3:
				y = 51.3;
				break;
			case 5:
				y = 49.3;
				break;
			case 7:
				y = 47.3;
				break;
			case 9:
				y = 45.2;
				break;
			case 11:
				y = 43.0;
				break;
			case 13:
				y = 42.3;
				break;
			case 15:
				y = 41.8;
				break;
			case 17:
				y = 40.8;
				break;
			case 19:
				y = 39.2;
				break;
			case 20:
				y = 38.6;
				break;
			case 25:
				y = 37.5;
				break;
			case 30:
				y = 36.8;
				break;
			case 35:
				y = 36.5;
				break;
			case 40:
				y = 36.3;
				break;
			case 45:
				y = 36.2;
				break;
			case 50:
				y = 35.8;
				break;
			case 55:
				y = 35.4;
				break;
			case 60:
				y = 34.9;
				break;
			case 65:
				y = 34.4;
				break;
			case 70:
				y = 33.8;
				break;
			case 75:
				y = 33.2;
				break;
			case 80:
				y = 33.0;
				break;

			}
		} else {
			switch (calAge(user)) {
			case 1:
				y = 53.0;
				break;
			case 3:
				y = 51.2;
				break;
			case 5:
				y = 48.4;
				break;
			case 7:
				y = 45.4;
				break;
			case 9:
				y = 42.8;
				break;
			case 11:
				y = 42.0;
				break;
			case 13:
				y = 40.3;
				break;
			case 15:
				y = 37.9;
				break;
			case 17:
				y = 36.3;
				break;
			case 19:
				y = 35.5;
				break;
			case 20:
				y = 35.3;
				break;
			case 25:
				y = 35.2;
				break;
			case 30:
				y = 35.1;
				break;
			case 35:
				y = 35.0;
				break;
			case 40:
				y = 34.9;
				break;
			case 45:
				y = 34.5;
				break;
			case 50:
				y = 33.9;
				break;
			case 55:
				y = 33.3;
				break;
			case 60:
				y = 32.7;
				break;
			case 65:
				y = 32.2;
				break;
			case 70:
				y = 31.7;
				break;
			case 75:
				y = 31.3;
				break;
			case 80:
				y = 30.9;
				break;

			}

		}
		return y;
	}

	/**
	 * Basal metabolic rate
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double calBMR(User user) {
		double y, z;
		y = xishu(user);
		z = calSex(user);
		// BMR = xishu × calSex × 24. For example, 175 cm, 70 kg, age 30, getSex() true: 1.87495 ×
		// 36.8 × 24 ≈ 1655.96.
		y = y * z;
		return y * 24;
	}

	/**
	 * Coefficient
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double xishu(User user) {
		double y, z;
		// For example, 175 cm and 70 kg give 1.15325 + 0.882 − 0.1603 = 1.87495.
		y = 0.00659 * user.getHeight();
		z = 0.0126 * user.getWeight();
		return y + z - 0.1603;
	}

	/**
	 * Format rounded to an integer
	 * 
	 * @param num
	 *            The digits
	 * @return String
	 */
	public static String saveInt(double num) {
		// "#" rounds to a whole number with no decimal point, using DecimalFormat's default
		// half-even rounding.
		DecimalFormat df = new DecimalFormat("#");
		return df.format(num);
	}

	/**
	 * Standard weight formula
	 * 
	 * @param user
	 *            User Data
	 * @return double
	 */
	public static double calBiaozhunWeight(User user) {
		double standardWeight;
		if (user.getSex()) {
			// The base height is 145 when getSex() is true and 150 otherwise. For example, 170 cm
			// at age 21 gives 25 × 0.32 + 45 = 53.
			standardWeight = (user.getHeight() - 145) * 0.32 + 45
					+ (user.getAge() - 21) / 5;
		} else {
			standardWeight = (user.getHeight() - 150) * 0.32 + 45
					+ (user.getAge() - 21) / 5;
		}
		return standardWeight;
	}

	/**
	 * Standard chest circumference
	 * 
	 * @param user
	 *            user data
	 * @return double
	 */
	public static double xiongwei(User user) {
		// These are fixed fractions of height, chosen by getSex().
		if (user.getSex())
			return user.getHeight() * 0.48;
		else
			return user.getHeight() * 0.51;
	}

	/**
	 * Standard waist circumference
	 * 
	 * @param user
	 *            user data
	 * @return double
	 */
	public static double yaowei(User user) {
		if (user.getSex())
			return user.getHeight() * 0.47;
		else
			return user.getHeight() * 0.34;
	}

	/**
	 * Standard hip circumference
	 * 
	 * @param user
	 *            user data
	 * @return double
	 */
	public static double tunwei(User user) {
		if (user.getSex())
			return user.getHeight() * 0.51;
		else
			return user.getHeight() * 0.542;
	}
}
