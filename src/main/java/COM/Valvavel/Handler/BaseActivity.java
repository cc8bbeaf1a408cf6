package COM.Valvavel.Handler;

import android.app.Activity;

/**
 * 所有普通界面的基类
 */
public class BaseActivity extends Activity {
}
