/*
 * Shows a line chart of daily intake, exercise burn or weight for the logged-in user. Each of the
 * three buttons calls setData, which marks that button, shows a progress dialog and starts
 * readTask. readTask posts the account fields and the chart type to the charts URL. Its
 * onPostExecute dismisses the dialog and fills chartsView with either a notice or a ChartView.
 * errorText carries a failure message from the task's background step to its UI step. A user who
 * is not logged in is sent to the login screen, and this activity finishes.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.Charts_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 统计图表 Class
 * 功能：按天画出热量摄入、运动消耗和体重的折线图（charts.ashx）。
 */
public class AnaActivity extends BaseActivity {

	private Button heatBtn = null;
	private Button sportsBtn = null;
	private Button weightBtn = null;
	private LinearLayout chartsView = null;
	/**
	 * Set in readTask when the request throws, then toasted in onPostExecute.
	 */
	private String errorText = "";
	/**
	 * Created in setData and dismissed in onPostExecute; each setData call replaces it.
	 */
	private ProgressDialog pd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ana_activity);
		//判断用户是否登陆
		if (ApplicationState.checkLogin(getApplicationContext()) == false) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法查看统计图表。", Toast.LENGTH_SHORT).show();
			// The view fields stay null on this path, so all setup lives in the else branch.
			finish();
		} else {
			heatBtn = (Button) findViewById(R.id.heatBtn);
			sportsBtn = (Button) findViewById(R.id.sportsBtn);
			weightBtn = (Button) findViewById(R.id.weightBtn);
			chartsView = (LinearLayout) findViewById(R.id.chartsView);
			heatBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setData("heat");
				}
			});
			sportsBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setData("sports");
				}
			});
			weightBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setData("weight");
				}
			});
			//底部导航条
			BottomMenuHandler bbh = new BottomMenuHandler(this, 0);
			bbh.BindEvent();
			// Loads the intake chart first, so the screen opens with heat selected.
			setData("heat");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//顶部导航条
		TopMenuHandler tmh = new TopMenuHandler(this, "统计图表");
		// Bound on every resume rather than once in onCreate, so the title and back button are set
		// again each time.
		tmh.BindEvent();
	}

	//切换图表并读取数据
	private void setData(String t) {
		// Only the button whose type equals t gets its _ drawable; if t is none of heat, sports or
		// weight, all three keep their xml backgrounds.
		heatBtn.setBackgroundResource(t.equals("heat") ? R.drawable.chartheat_ : R.xml.chart_heat);
		sportsBtn.setBackgroundResource(t.equals("sports") ? R.drawable.chartsports_ : R.xml.chart_sports);
		weightBtn.setBackgroundResource(t.equals("weight") ? R.drawable.chartweight_ : R.xml.chart_weight);
		pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
		// The type travels as the task parameter and is read back as params[0].
		new readTask().execute(t);
	}

	public class readTask extends AsyncTask<String, Void, LinkedList<Object>> {

		/**
		 * Kept so onPostExecute picks the unit and title for the same type that was requested.
		 */
		private String t;

		@Override
		protected LinkedList<Object> doInBackground(String... params) {
			t = params[0];
			try {
				ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
				httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
				httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
				httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));
				httpParams.add(new JsonParam("type", t));
				httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
				JsonHandler jh = new JsonHandler(AnaActivity.this);
				// Gson's TypeToken makes the reply deserialise as Charts_Module items, but the
				// list is typed LinkedList<Object>, so ChartView casts each item back.
				return jh.getJsonFromUrl(httpParams, new TypeToken<LinkedList<Charts_Module>>(){}.getType(), ApplicationState.getChartsUrl());
			} catch (Exception e) {
				// Returning null after this tells onPostExecute to show errorText instead of a
				// chart.
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(LinkedList<Object> result) {
			pd.dismiss();
			// Cleared before either branch, so an old chart never stays on screen, even on
			// failure.
			chartsView.removeAllViews();
			if (result == null) {
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty list means the request worked but there are no records yet.
			if (result.size() == 0) {
				TextView none = new TextView(AnaActivity.this);
				none.setText("目前没有记录，请先记录饮食、运动或体重。");
				none.setTextColor(Color.BLACK);
				none.setPadding(10, 10, 10, 10);
				chartsView.addView(none);
			} else {
				// Weight is shown in kilograms, while heat and sports use the app's heat unit.
				String unit = t.equals("weight") ? "公斤" : ApplicationState.HeatUnit();
				String title = t.equals("heat") ? "每日摄入" : (t.equals("sports") ? "每日运动消耗" : "体重");
				// fromZero is false only for weight, so the intake and burn axes start at 0 while
				// weight shows its own range.
				chartsView.addView(new ChartView(AnaActivity.this, result, title + "（" + unit + "）", !t.equals("weight")),
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}

	/** 用Canvas画出的折线图：横轴日期，纵轴数值 */
	public static class ChartView extends View {

		final LinkedList<Object> data;
		final String title;
		/**
		 * Parsed once from each item's Value so onDraw parses no strings; a Value that is not a
		 * float throws NumberFormatException here.
		 */
		private final float[] values;
		/**
		 * max starts at 0, so when every value is negative, max stays 0.
		 */
		private float max = 0, min = Float.MAX_VALUE;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public ChartView(Context context, LinkedList<Object> data, String title, boolean fromZero) {
			super(context);
			this.data = data;
			this.title = title;
			setMinimumHeight(300);
			values = new float[data.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = Float.parseFloat(((Charts_Module) data.get(i)).Value);
				max = Math.max(max, values[i]);
				min = Math.min(min, values[i]);
			}
			//热量从0画起，体重只画变化的范围
			if (fromZero) min = Math.min(0, min);
			else if (max - min < 2) min = min - 1;
			// Weight with a range under 2 has just had min lowered by 1, so 60 and 61 give 59..61.
			// This line then keeps max above min for onDraw's division; for example, all-zero
			// intake gives 0..1.
			if (max <= min) max = min + 1;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int w = getWidth(), h = getHeight();
			// Margins: 60 on the left for the axis labels, 80 on top for the title, 40 at the
			// bottom for dates.
			float left = 60, right = w - 20, top = 80, bottom = h - 40;
			canvas.drawColor(Color.WHITE);
			paint.setTextSize(18);
			paint.setColor(Color.BLACK);
			canvas.drawText(title, left, 35, paint);
			//坐标轴
			paint.setStrokeWidth(2);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
			DecimalFormat df = new DecimalFormat("0.#");
			canvas.drawText(df.format(max), 5, top + 6, paint);
			canvas.drawText(df.format(min), 5, bottom, paint);
			// Points share the axis width less 20. With width 480 and 5 values, the gap is
			// (460-60-20)/4 = 95. A single point gets step 0 and sits at left + 10.
			float step = values.length > 1 ? (right - left - 20) / (values.length - 1) : 0;
			float px = 0, py = 0;
			for (int i = 0; i < values.length; i++) {
				float x = left + 10 + step * i;
				// Maps min to bottom and max to top linearly, so a value halfway between them sits
				// at the plot's middle.
				float y = bottom - (values[i] - min) / (max - min) * (bottom - top);
				paint.setColor(Color.rgb(0x33, 0x99, 0x33));
				// Each segment joins the previous point (px, py) to this one, so lines start from
				// the second point.
				if (i > 0) canvas.drawLine(px, py, x, y, paint);
				canvas.drawCircle(x, y, 5, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(((Charts_Module) data.get(i)).Value, x - 10, y - 10, paint);
				//日期只写月-日，点多时隔几个写一个
				if (values.length <= 7 || i % ((values.length + 6) / 7) == 0) {
					// With 7 or fewer points every date is labelled. Otherwise every ((n+6)/7)-th
					// is labelled: 20 points label 0, 3, …, 18, which gives at most 7 labels. The
					// text after the first '-' is printed; with no '-', indexOf gives -1 and the
					// whole text prints.
					String d = ((Charts_Module) data.get(i)).Datetime;
					canvas.drawText(d.substring(d.indexOf('-') + 1), x - 15, bottom + 25, paint);
				}
				px = x;
				py = y;
			}
		}
	}
}
