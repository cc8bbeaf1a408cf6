/*
 * Holds one guestbook entry as seven public String fields, each with a getter and setter that read
 * or write it directly; nothing is checked or converted.
 */
package COM.Valvavel.Module;

/**
 * @name 留言功能Moudly
 * @note 留言功能Moudly
 **/
public class AdGuestbook_Module {

	// ================================Json扩展用开始========================

	// 留言功能共用
	public String Answer;
	public String Question;
	public String From;
	public String Sex;
	public String Datetime;
	public String Name;
	public String Id;

	/**
	 * Sets nothing, so every field stays null until a setter or a direct assignment fills it.
	 */
	public AdGuestbook_Module() {
	}

	/*
	 * public Func Get method *
	 */
	public String getAnswer() {
		return this.Answer;
	}

	public String getQuestion() {
		return this.Question;
	}

	public String getFrom() {
		return this.From;
	}

	public String getSex() {
		return this.Sex;
	}

	public String getDatetime() {
		return this.Datetime;
	}

	public String getName() {
		return this.Name;
	}

	public String getId() {
		return this.Id;
	}

	/*
	 * public Func Set method *
	 */

	public void setAnswer(String Answer) {
		// Stores the given reference as is, so null or empty values are accepted and later getters
		// return them unchanged.
		this.Answer = Answer;
	}

	public void setQuestion(String Question) {
		this.Question = Question;
	}

	public void setFrom(String From) {
		this.From = From;
	}

	public void setSex(String Sex) {
		this.Sex = Sex;
	}

	public void setDatetime(String Datetime) {
		this.Datetime = Datetime;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public void setId(String Id) {
		this.Id = Id;
	}

	// ================================Json用结束========================
}
