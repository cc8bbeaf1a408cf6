package COM.Valvavel.Handler;

import android.app.ListActivity;

/**
 * 所有列表界面的基类，布局中需有 @android:id/list
 */
public class BaseListActivity extends ListActivity {
}
