package COM.Valvavel.FitMiss;

import static org.robolectric.Shadows.shadowOf;
import android.view.ViewGroup;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.FoodAppServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaryScratchTest {
	@Test
	public void shots() {
		TestSupport.server();
		String u = TestSupport.uniqueName();
		TestSupport.loginAs(RuntimeEnvironment.getApplication(), u, "secret1");
		String c = "&username=" + u + "&password=secret1&loginmd5=" + Store.loginMd5(u, "secret1");
		LocalDate t = LocalDate.now();
		for (int i = 0; i < 9; i++) {
			LocalDate d = t.minusDays(i);
			String ds = d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
			TestSupport.http(FoodAppServer.API + "foodrecord.ashx?addoredit=add&types=1&belongid=1001&weight=" + (100 + i * 30) + "&datetime=" + ds + c);
			TestSupport.http(FoodAppServer.API + "foodrecord.ashx?addoredit=add&types=5&belongid=2005&weight=" + (20 + i * 5) + "&datetime=" + ds + c);
			TestSupport.http(FoodAppServer.API + "weightrecordadd.ashx?weight=" + (70 - i * 0.3) + "&datetime=" + ds + c);
		}
		FitMissMain home = StartTest.startToHome();
		home.findViewById(R.id.aboutBtn).performClick();
		AnaActivity a = DiaryTest.follow(home, AnaActivity.class);
		ViewGroup v = a.findViewById(R.id.chartsView);
		TestSupport.waitUntil(() -> v.getChildCount() == 1);
		StartTest.screen(a, "diary-ana");
		a.findViewById(R.id.weightBtn).performClick();
		TestSupport.waitUntil(() -> v.getChildCount() == 1 && v.getChildAt(0).getContentDescription().toString().startsWith("体重"));
		StartTest.screen(a, "diary-ana-weight");
		home.findViewById(R.id.healthBtn).performClick();
		FoodRecordList l = DiaryTest.follow(home, FoodRecordList.class);
		TestSupport.waitUntil(() -> l.getListAdapter() != null);
		StartTest.screen(l, "diary-history");
		home.findViewById(R.id.addfoodBtn).performClick();
		FoodRecordContent fc = DiaryTest.follow(home, FoodRecordContent.class);
		TestSupport.waitUntil(() -> fc.getListAdapter() != null);
		StartTest.screen(fc, "diary-food");
		fc.getListView().performItemClick(fc.getListView().getAdapter().getView(0, null, fc.getListView()), 0, 0);
		FoodRecord r = DiaryTest.follow(fc, FoodRecord.class);
		StartTest.screen(r, "diary-record");
		home.findViewById(R.id.profileBtn).performClick();
		StartTest.screen(DiaryTest.follow(home, WeightRecord.class), "diary-weight");
	}
}
