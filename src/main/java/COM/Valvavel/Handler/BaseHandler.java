/*
 * Shared helpers bound to one activity. They provide an indeterminate progress dialog, an update
 * check that downloads and opens a newer APK, and the option menus with their click handlers for
 * the main, search, question, recipe-sharing and record-list screens. Each createXMenu pairs with
 * its Action method through the item ids it assigns, so an id changed in one must change in the
 * other too. Network and file work run in AsyncTasks, and the results return to the activity.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.AboutActivity;
import COM.Valvavel.FitMiss.FoodRecordList;
import COM.Valvavel.FitMiss.FoodShowHome;
import COM.Valvavel.FitMiss.FoodShowMy;
import COM.Valvavel.FitMiss.FoodShowNotice;
import COM.Valvavel.FitMiss.HelpActivity;
import COM.Valvavel.FitMiss.QuestionAdd;
import COM.Valvavel.FitMiss.QuestionHome;
import COM.Valvavel.FitMiss.QuestionMy;
import COM.Valvavel.FitMiss.QuestionNotice;
import COM.Valvavel.FitMiss.R;
import COM.Valvavel.FunctionUtility.Download;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

/**
 * 各界面共用的进度框、版本检查和菜单
 */
public class BaseHandler {
	private Activity activity;

	public BaseHandler(Activity activity) {
		this.activity = activity;
	}

	public ProgressDialog progressDlg(String message) {
		// Shown before it is returned, so callers only keep it in order to dismiss it. It is
		// cancelable, so back closes it while the work goes on.
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setMessage(message);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		return pd;
	}

	//检查新版本，manual 为手动检查时提示结果
	public void checkVersion(final boolean manual) {
		new AsyncTask<Object, Void, String>() {
			protected String doInBackground(Object... params) {
				try {
					// Runs off the main thread. onPostExecute expects the reply as '|'-separated
					// fields: version number, APK URL and optional notes.
					return new HttpPostGet(ApplicationState.getCheckVersionUrl()).Get(activity);
				} catch (Exception e) {
					// The exception message stands in for the reply. It then fails the number
					// parse and, on a manual check, is shown as the toast.
					return e.getMessage();
				}
			}

			protected void onPostExecute(String result) {
				// A null result gives an empty array, so v[0] throws and the catch handles it like
				// any unreadable reply.
				String[] v = result == null ? new String[0] : result.split("\\|");
				double latest;
				try {
					latest = Double.parseDouble(v[0]);
				} catch (Exception e) {
					if (manual)
						Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
					return;
				}
				// Needs both a higher version and a URL field. "2.1|url|notes" against VERSION 2.0
				// opens the dialog, while "2.1" alone takes the up-to-date branch.
				if (latest > ApplicationState.VERSION && v.length > 1)
					updateDialog(v[0], v[1], v.length > 2 ? v[2] : "");
				else if (manual)
					Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
		}.execute((Object[]) null);
	}

	private void updateDialog(String version, final String apkUrl, String notes) {
		new AlertDialog.Builder(activity).setTitle("发现新版本 v" + version).setMessage(notes)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Without mounted storage, the APK URL goes to whatever app views it, and
						// nothing is downloaded here.
						if (!IOFile.sdcardExist()) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
							return;
						}
						// The same name is used to find the downloaded file afterwards.
						final String name = IOFile.getFileName(apkUrl);
						new AsyncTask<Object, Void, Void>() {
							protected Void doInBackground(Object... params) {
								try {
									// Errors are only printed here. onPostExecute decides the
									// outcome by whether the file exists at
									// createSDCardPath(PIC_CACHE) + name.
									new Download().downFile(apkUrl, Download.PIC_CACHE, name);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							protected void onPostExecute(Void result) {
								File apk = new File(IOFile.createSDCardPath(Download.PIC_CACHE) + name);
								if (!apk.exists()) {
									Toast.makeText(activity, "下载失败，请稍后再试。", Toast.LENGTH_SHORT).show();
									return;
								}
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// The package-archive MIME type has the system installer open the
								// file.
								intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
								activity.startActivity(intent);
							}
						}.execute((Object[]) null);
					}
				}).setNegativeButton("取消", null).show();
	}

	//主页菜单
	public void createMenu(Menu menu) {
		// createMenuSelected switches on ids 1 to 4; the fourth argument sets the display order.
		menu.add(0, 1, 1, "检查更新").setIcon(R.drawable.menu_update);
		menu.add(0, 2, 2, "帮助").setIcon(R.drawable.menu_tool);
		menu.add(0, 3, 3, "关于").setIcon(R.drawable.menu_about);
		menu.add(0, 4, 4, "退出").setIcon(R.drawable.menu_quit);
	}

	public void createMenuSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			checkVersion(true);
			break;
		case 2:
			OpenActivity.open(activity, new HelpActivity());
			break;
		case 3:
			OpenActivity.open(activity, new AboutActivity());
			break;
		case 4:
			new AlertDialog.Builder(activity).setMessage("确定要退出吗?").setTitle("提示")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Timers are cleared first, and then the whole process ends, closing
							// every activity at once.
							TimerCheck.clearAll();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton("取消", null).create().show();
			break;
		}
	}

	//食物搜索菜单
	public void createFoodSearchMenu(Menu menu) {
		menu.add(0, 1, 1, "搜索食物").setIcon(android.R.drawable.ic_menu_search);
	}

	public void createFoodSearchMenuAction(MenuItem item) {
		if (item.getItemId() == 1)
			activity.onSearchRequested();
	}

	//运动搜索菜单
	public void createSportsSearchMenu(Menu menu) {
		menu.add(0, 1, 1, "搜索运动").setIcon(android.R.drawable.ic_menu_search);
	}

	public void createSportsSearchMenuAction(MenuItem item) {
		if (item.getItemId() == 1)
			activity.onSearchRequested();
	}

	//问答菜单：分类、搜索、提问、我的贴子、回复提醒
	public void createQuestionMenu(Menu menu) {
		// Category i gets id 10 + i, so the categories never clash with the fixed ids 0 to 4. Its
		// order is 1 + i, which places it after "全部贴子".
		String[] sorts = activity.getResources().getStringArray(R.array.questionSort);
		menu.add(0, 0, 0, "全部贴子");
		for (int i = 0; i < sorts.length; i++)
			menu.add(0, 10 + i, 1 + i, sorts[i]);
		menu.add(0, 1, 10, "搜索贴子").setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, 2, 11, "我要提问").setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 3, 12, "我的贴子").setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, 4, 13, "回复提醒").setIcon(android.R.drawable.ic_menu_info_details);
	}

	public void createQuestionMenuAction(MenuItem item) {
		int id = item.getItemId();
		// Id 0 and every id from 10 upward open QuestionHome filtered by the item's title, where
		// "" means all categories.
		if (id == 0 || id >= 10) {
			Intent intent = new Intent(activity, QuestionHome.class);
			intent.putExtra("sort", id == 0 ? "" : item.getTitle().toString());
			activity.startActivity(intent);
			// Finishing the current QuestionHome leaves only the newly filtered one on the back
			// stack.
			if (activity instanceof QuestionHome)
				activity.finish();
		} else if (id == 1) {
			activity.onSearchRequested();
		} else if (id == 2) {
			OpenActivity.open(activity, new QuestionAdd());
		} else if (id == 3) {
			OpenActivity.open(activity, new QuestionMy());
		} else if (id == 4) {
			OpenActivity.open(activity, new QuestionNotice());
		}
	}

	//分享食谱菜单：食谱首页、我的食谱、点评提醒、问答
	public void createFoodShowMenu(Menu menu) {
		menu.add(0, 1, 1, "分享食谱").setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(0, 2, 2, "我的食谱").setIcon(android.R.drawable.ic_menu_myplaces);
		menu.add(0, 3, 3, "点评提醒").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 4, 4, "减肥问答").setIcon(android.R.drawable.ic_menu_help);
	}

	public void createFoodShowMenuAction(MenuItem item) {
		int id = item.getItemId();
		if (id == 1) {
			OpenActivity.open(activity, new FoodShowHome());
		} else if (id == 4) {
			OpenActivity.open(activity, new QuestionHome());
		} else if (id == 2) {
			// Started with its own intent instead of OpenActivity so it can carry the username
			// extra, which means it gets no slide animation.
			Intent intent = new Intent(activity, FoodShowMy.class);
			intent.putExtra("username", ApplicationState.getUsername(activity));
			activity.startActivity(intent);
		} else if (id == 3) {
			OpenActivity.open(activity, new FoodShowNotice());
		}
	}

	//VIP 的记录列表菜单：千卡与步点切换
	public void createFoodRecordListSearchMenu(Menu menu) {
		// The title names the mode the item switches to. A missing or non-"true" extra counts as
		// false.
		boolean showcal = "true".equals(activity.getIntent().getStringExtra("showcal"));
		menu.add(0, 1, 1, showcal ? "按步点显示" : "按千卡显示");
	}

	public void createFoodRecordListSearchMenuAction(MenuItem item) {
		if (item.getItemId() != 1)
			return;
		// Restarts FoodRecordList with showcal flipped and finishes the current one, so toggling
		// builds a fresh screen.
		boolean showcal = "true".equals(activity.getIntent().getStringExtra("showcal"));
		Intent intent = new Intent(activity, FoodRecordList.class);
		intent.putExtra("showcal", showcal ? "false" : "true");
		activity.startActivity(intent);
		activity.finish();
	}
}
