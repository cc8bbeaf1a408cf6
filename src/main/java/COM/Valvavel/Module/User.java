/*
 * Holds the sex, age, weight and height read by the health calculations; values are fixed at
 * construction and exposed only through getters.
 */
package COM.Valvavel.Module;

/**
 * 计算用的用户资料，sex 为 true 时是男性
 */
public class User {
	private Boolean sex;
	private int age;
	private float weight;
	private float height;

	public User(Boolean sex, int age, float weight, float height) {
		this.sex = sex;
		this.age = age;
		this.weight = weight;
		this.height = height;
	}

	public Boolean getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public float getWeight() {
		return weight;
	}

	public float getHeight() {
		return height;
	}
}
