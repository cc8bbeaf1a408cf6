/*
 * Drives a pair of linked Spinners: the first lists 48 places from string resources, and the
 * second lists the areas of whichever place is chosen, taken from a parallel table built in code.
 * The constructor fills both tables. bindData must then be called with the two Spinners and the
 * saved place and area texts; it resolves those texts to indices, preselects them, and wires a
 * listener that refreshes the area Spinner when the place changes. The two anonymous adapters
 * share state through selectedCity, which the place adapter records in getItemId and the area
 * adapter reads to choose its rows. getCityName maps a pair of indices back to display text.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class CityHandler {

	/**
	 * Written only by the adapters' getItemId methods, so each holds the last position its Spinner
	 * asked an id for; the area adapter takes its rows from list.get(selectedCity).
	 */
	int selectedCity = 0;
	int selectedArea = 0;

	/**
	 * Indices resolved from the prompts in bindData. The place listener later updates cityPosition
	 * and uses it as its guard, while areaPosition is used only for the initial area selection.
	 */
	int cityPosition;
	int areaPosition;

	Spinner sp1 = null;
	Spinner sp2 = null;

	BaseAdapter cityAdapter = null;
	BaseAdapter areaAdapter = null;
	/**
	 * Replaced in the constructor by 48 resource ids. Index i here pairs with list.get(i), so both
	 * tables must keep the same length and order.
	 */
	int[] cityList = new int[48];
	Activity activity = null;
	ArrayList<String[]> list = new ArrayList<String[]>();

	/**
	 * 构造方法，需要activity的上下文
	 * 
	 * @param activity
	 */
	public CityHandler(Activity activity) {
		this.activity = activity;
		cityList = new int[] { R.string.areaString0, R.string.areaString1,
				R.string.areaString2, R.string.areaString3, R.string.areaString4,
				R.string.areaString5, R.string.areaString6, R.string.areaString7,
				R.string.areaString8, R.string.areaString9, R.string.areaString10,
				R.string.areaString11, R.string.areaString12,
				R.string.areaString13, R.string.areaString14,
				R.string.areaString15, R.string.areaString16,
				R.string.areaString17, R.string.areaString18,
				R.string.areaString19, R.string.areaString20,
				R.string.areaString21, R.string.areaString22,
				R.string.areaString23, R.string.areaString24,
				R.string.areaString25, R.string.areaString26,
				R.string.areaString27, R.string.areaString28,
				R.string.areaString29, R.string.areaString30,
				R.string.areaString31, R.string.areaString32,
				R.string.areaString33, R.string.areaString34,
				R.string.areaString35, R.string.areaString36,
				R.string.areaString37, R.string.areaString38,
				R.string.areaString39, R.string.areaString40,
				R.string.areaString41, R.string.areaString42,
				R.string.areaString43, R.string.areaString44,
				R.string.areaString45, R.string.areaString46,
				R.string.areaString47 };

		// Index 0 has no areas, so the area adapter reports zero rows and hides sp2, and
		// getAreaPosition returns 0 for this place.
		list.add(new String[] {});
		// Every later entry starts with the same prompt string at index 0, so area index 0 is the
		// unselected state and real areas start at 1.
		list.add(new String[] { "请选择地区", "北京市区", "北京市辖区" });
		list.add(new String[] { "请选择地区", "上海市区", "上海市辖区" });
		list.add(new String[] { "请选择地区", "天津市区", "天津市辖区" });
		list.add(new String[] { "请选择地区", "重庆市区", "重庆市辖区" });
		list.add(new String[] { "请选择地区", "石家庄", "张家口市", "承德市",
				"秦皇岛市", "唐山市", "廊坊市", "保定市", "沧州市", "衡水市", "邢台市", "邯郸市" });
		list.add(new String[] { "请选择地区", "太原市", "大同市", "朔州市", "阳泉市",
				"长治市", "晋城市", "忻州地区", "吕梁地区", "晋中市", "临汾地区", "运城地区" });
		list.add(new String[] { "请选择地区", "沈阳市", "朝阳市", "阜新市", "铁岭市",
				"抚顺市", "本溪市", "辽阳市", "鞍山市", "丹东市", "大连市", "营口市",
				"盘锦市", "锦州市", "葫芦岛市" });
		list.add(new String[] { "请选择地区", "长春市", "白城市", "松原市", "吉林市",
				"四平市", "辽源市", "通化市", "白山市", "延边朝鲜族自治州" });
		list.add(new String[] { "请选择地区", "哈尔滨市", "齐齐哈尔市", "黑河市",
				"大庆市", "伊春市", "鹤岗市", "佳木斯市", "双鸭山市", "七台河市", "鸡西市",
				"牡丹江市", "绥化市", "大兴安" });
		list.add(new String[] { "请选择地区", "南京市", "徐州市", "连云港", "宿迁市",
				"淮阴市", "盐城市", "扬州市", "泰州市", "南通市", "镇江市", "常州市",
				"无锡市", "苏州市" });
		list.add(new String[] { "请选择地区", "杭州市", "湖州市", "嘉兴市", "舟山市",
				"宁波市", "绍兴市", "金华市", "台州市", "温州市", "丽水地区" });
		list.add(new String[] { "请选择地区", "合肥市", "宿州市", "淮北市", "阜阳市",
				"蚌埠市", "淮南市", "滁州市", "马鞍山市", "芜湖市", "铜陵市", "安庆市",
				"黄山市", "六安市", "巢湖市", "池州地区", "宣城地区" });
		list.add(new String[] { "请选择地区", "福州市", "南平市", "三明市",
				"莆田市", "泉州市", "厦门市", "漳州市", "龙岩市", "宁德市" });
		list.add(new String[] { "请选择地区", "南昌市", "九江市", "景德镇市",
				"鹰潭市", "新余市", "萍乡市", "赣州市", "上饶地区", "抚州地区", "宜春地区",
				"吉安地区" });
		list.add(new String[] { "请选择地区", "济南市", "聊城市", "德州市",
				"东营市", "淄博市", "潍坊市", "烟台市", "威海市", "青岛市",
				"日照市", "临沂市", "枣庄市", "济宁市", "泰安市", "莱芜市",
				"滨州地区", "菏泽地区" });
		list.add(new String[] { "请选择地区", "郑州市", "三门峡市", "洛阳市",
				"焦作市", "新乡市", "鹤壁市", "安阳市", "濮阳市", "开封市",
				"商丘市", "许昌市", "漯河市", "平顶山市", "南阳市", "信阳市",
				"省直辖行政单位", "周口地区", "驻马店地区" });
		list.add(new String[] { "请选择地区", "武汉市", "十堰市", "襄攀市",
				"荆门市", "孝感市", "黄冈市", "鄂州市", "黄石市", "咸宁市",
				"荆州市", "宜昌市", "省直辖行政单位", "恩施土家族苗族自治州",
				"襄樊市" });
		list.add(new String[] { "请选择地区", "长沙市", "张家界市", "常德市",
				"益阳市", "岳阳市", "株洲市", "湘潭市", "衡阳市", "郴州市",
				"永州市", "邵阳市", "怀化市", "娄底市", "湘西土家族苗族自治州" });
		list.add(new String[] { "请选择地区", "广州市", "清远市", "韶关市",
				"河源市", "梅州市", "潮州市", "汕头市", "揭阳市", "汕尾市",
				"惠州市", "东莞市", "深圳市", "珠海市", "江门市", "佛山市",
				"肇庆市", "云浮市", "阳江市", "茂名市", "湛江市" });
		list.add(new String[] { "请选择地区", "海口市", "三亚市", "省直辖行" });
		list.add(new String[] { "请选择地区", "成都市", "广元市", "绵阳市",
				"德阳市", "南充市", "广安市", "遂宁市", "内江市", "乐山市",
				"自贡市", "泸州市", "宜宾市", "攀枝花市", "巴中地区", "达川市",
				"资阳地区", "眉山地区", "雅安地区", "阿坝藏族羌族自治州",
				"甘孜藏族自治州", "凉山彝族自治州" });
		list.add(new String[] { "请选择地区", "贵阳市", "六盘水市", "遵义市",
				"毕节地区", "铜仁地区", "安顺地区", "黔东南苗族侗族自治地区",
				"黔南布依族苗族自治区", "黔西南布依族苗族自治州" });
		list.add(new String[] { "请选择地区", "昆明市", "曲靖市", "玉溪市",
				"丽江地区", "昭通地区", "思茅地区", "临沧地区", "保山地区",
				"德宏傣族景颇族自治州", "怒江僳僳族自治州", "迪庆藏族自治州",
				"大理白族自治州", "楚雄彝族自治州", "红河哈尼族自治州",
				"文山壮族自治州", "西双版纳傣族自治州" });
		list.add(new String[] { "请选择地区", "西安市", "延安市", "铜川市",
				"渭南市", "咸阳市", "宝鸡市", "汉中市", "榆林市", "商洛地区",
				"安康地区" });
		list.add(new String[] { "请选择地区", "兰州市", "嘉峪关市", "金昌市",
				"白银市", "天水市", "酒泉地区", "张掖地区", "武威地区", "庆阳地区",
				"平凉地区", "定西地区", "陇南地区", "临夏回族自治州", "甘南藏族自治州" });
		list.add(new String[] { "请选择地区", "西宁市", "海东地区", "西宁市",
				"海北藏族", "海南藏族", "黄南藏族", "果洛藏族", "玉树藏族", "海西蒙古" });
		list.add(new String[] { "请选择地区", "呼和浩特", "包头市", "乌海市",
				"赤峰市", "呼伦贝尔盟", "兴安盟", "哲里木盟", "锡林郭勒盟", "乌兰察布盟",
				"鄂尔多斯市", "巴彦淖尔盟", "阿拉善盟" });
		list.add(new String[] { "请选择地区", "南宁市", "桂林市", "柳州市",
				"梧州市", "贵港市", "玉林市", "钦州市", "北海市", "防城港市", "南宁地区",
				"百色地区", "河池地区", "柳州地区", "贺州地区" });
		list.add(new String[] { "请选择地区", "拉萨市", "那曲地区", "昌都地区",
				"林芝地区", "山南地区", "日喀则", "阿里地区" });
		list.add(new String[] { "请选择地区", "银川市", "石嘴山市", "吴忠市",
				"固原地区" });
		list.add(new String[] { "请选择地区", "乌鲁木齐市", "克拉玛依市",
				"自治区直辖行政单位", "喀什地区", "阿克苏地区", "和田地区", "吐鲁番地区",
				"哈密地区", "克孜勒苏柯尔克孜", "博尔塔拉蒙古自治州", "昌吉回族自治州",
				"巴音郭楞蒙古自治州", "伊犁哈萨克自治州", "伊犁地区", "塔城地区",
				"阿勒泰地区" });
		list.add(new String[] { "请选择地区", "台北市", "高雄市", "基隆市",
				"新竹市", "台中市", "嘉义市", "台南市" });
		list.add(new String[] { "请选择地区", "香港市区", "香港辖区" });
		list.add(new String[] { "请选择地区", "澳门市区", "澳门辖区" });
		list.add(new String[] { "请选择地区", "美国" });
		list.add(new String[] { "请选择地区", "加拿大" });
		list.add(new String[] { "请选择地区", "英国" });
		list.add(new String[] { "请选择地区", "新加坡" });
		list.add(new String[] { "请选择地区", "澳大利亚" });
		list.add(new String[] { "请选择地区", "韩国" });
		list.add(new String[] { "请选择地区", "日本" });
		list.add(new String[] { "请选择地区", "德国" });
		list.add(new String[] { "请选择地区", "法国" });
		list.add(new String[] { "请选择地区", "荷兰" });
		list.add(new String[] { "请选择地区", "新西兰" });
		list.add(new String[] { "请选择地区", "马来西亚" });
		list.add(new String[] { "请选择地区", "其他地区" });
	}

	/**
	 * 数据绑定，把cityHandler中的数据更新到spinner中
	 * 
	 * @param sp1
	 *            设置此界面显示“市区”
	 * @param sp2
	 *            设置此界面显示"地区"
	 * @param sp1Prompt
	 *            字符串类型，市区提示文字
	 * @param sp2Prompt
	 *            字符串类型，地区提示文字
	 * @return 包含sp1和sp2的列表
	 */
	public ArrayList<Spinner> bindData(Spinner sp1, final Spinner sp2,
			String sp1Prompt, final String sp2Prompt) {
		this.sp1 = sp1;
		this.sp2 = sp2;

		// Both indices are resolved before the adapters exist. A prompt that matches nothing falls
		// back to 0, as does any area looked up under place 0.
		cityPosition = getCityPosition(sp1Prompt);
		areaPosition = getAreaPosition(cityPosition, sp2Prompt);

		cityAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout ll = new LinearLayout(activity);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(activity);
				tv.setTextSize(18);
				// A new layout and TextView are built on every call, ignoring convertView; the
				// text is the resource at the same index as the row.
				tv.setText(activity.getResources().getText(cityList[position]));
				ll.addView(tv);

				return ll;
			}

			@Override
			public long getItemId(int position) {
				// The area adapter depends on this side effect, because it is the only place
				// selectedCity changes; getItem returns this recorded value rather than the row's
				// data.
				selectedCity = position;
				return position;
			}

			@Override
			public Object getItem(int position) {
				return selectedCity;
			}

			@Override
			public int getCount() {
				return cityList.length;
			}
		};
		sp1.setAdapter(cityAdapter);
		// The selection is set before the listener below is attached; that listener dereferences
		// areaAdapter, which is assigned further down before bindData returns.
		sp1.setSelection(cityPosition, true);
		sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// A new city invalidates the area rows, and moving to 0 selects that city's prompt
				// entry. The bound city itself keeps its area (the edit form's preselection).
				if (arg2 == cityPosition)
					return;
				cityPosition = arg2;
				// The area rows are re-read from list.get(selectedCity), not from cityPosition, so
				// the refreshed rows follow whatever position getItemId last recorded.
				areaAdapter.notifyDataSetChanged();
				// Resetting to 0 keeps the area index in range: for example, moving from a place
				// with 12 entries at area 10 to one with 3 entries would otherwise leave index 10
				// past the new count.
				sp2.setSelection(0, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		areaAdapter = new BaseAdapter() {
			public View getView(int position, View convertView,
					ViewGroup parent) {
				LinearLayout ll = new LinearLayout(activity);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				TextView tv = new TextView(activity);
				tv.setTextSize(18);
				tv.setText(list.get(selectedCity)[position]);
				ll.addView(tv);
				return ll;
			}

			public long getItemId(int position) {
				selectedArea = position;
				return position;
			}

			public Object getItem(int position) {
				return selectedArea;
			}

			public int getCount() {
				// 没有地区可选时隐藏地区下拉框
				if (list.get(selectedCity).length == 0) {
					sp2.setVisibility(View.GONE);
				} else {
					sp2.setVisibility(View.VISIBLE);
				}
				// This count also covers the prompt-only entries; for example, each of the last
				// entries holds 2 strings, so the area Spinner shows the prompt and one name.
				return list.get(selectedCity).length;
			}
		};

		sp2.setAdapter(areaAdapter);
		// areaPosition indexes the bound place's array, as resolved at the top of bindData.
		sp2.setSelection(areaPosition, true);

		// The Spinners are returned in the order place, then area; they are the same objects that
		// were passed in.
		ArrayList<Spinner> spList = new ArrayList<Spinner>();
		spList.add(sp1);
		spList.add(sp2);

		return spList;
	}

	/**
	 * Linear scan comparing each resource's text with value using equals. The first match wins,
	 * and no match gives 0, which cannot be told apart from a match at index 0.
	 */
	private int getCityPosition(String value) {
		int result = 0;
		for (int i = 0; i < cityList.length; i++) {
			if (activity.getResources().getText(cityList[i]).equals(value)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Searches only the array of the given place. For example, with cityPosition 2 and value 上海市区
	 * the array is {请选择地区, 上海市区, 上海市辖区}, giving 1; an unknown value or an empty array gives 0.
	 */
	private int getAreaPosition(int cityPosition, String value) {
		int result = 0;
		for (int i = 0; i < list.get(cityPosition).length; i++) {
			if (list.get(cityPosition)[i].equals(value)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * 返回城市名，String[],位置0为sp1的显示，1为sp2的显示
	 * 
	 * @param cityPosition
	 *            选择的城市在cityList中的位置
	 * @param areaPosition
	 *            选择的地区在list中的位置
	 * @return 城市名,String[]
	 */
	public String[] getCityName(int cityPosition, int areaPosition) {

		// Both indices must be in range for their tables. Place 0 has an empty area array, so no
		// areaPosition is valid for it, and indexing throws ArrayIndexOutOfBoundsException.
		return new String[] {
				String.valueOf(activity.getResources().getText(cityList[cityPosition])),
				list.get(cityPosition)[areaPosition] };
	}
}
