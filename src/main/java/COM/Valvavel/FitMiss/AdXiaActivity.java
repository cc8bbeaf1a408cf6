/*
 * Presents a second promotional page built like AdOpenActivity, but with its own layout, top-menu
 * title and guestbook type value. Views are looked up and sized in onCreate, the bottom menu is
 * bound, and setClick wires the two call buttons to a direct phone call and the two online buttons
 * to AdGuestbook. onResume rebinds the top menu on every return to the page.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Controller.NewButton;
import COM.Valvavel.FunctionUtility.imageSize;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

public class AdXiaActivity extends BaseActivity{
	private ImageView image1 = null;
	private ImageView image2 = null;
	private ScrollView scrollView = null;
	private NewButton telButton = null;
	private NewButton onlineButton = null;
	private NewButton telButton2 = null;
	private NewButton onlineButton2 = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adxia_activity);
		
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		telButton = (NewButton) findViewById(R.id.telBtn);
		onlineButton = (NewButton) findViewById(R.id.onlineBtn);
		telButton2 = (NewButton) findViewById(R.id.telBtn2);
		onlineButton2 = (NewButton) findViewById(R.id.onlineBtn2);
		
		// Both images are scaled to the screen width; this needs the lookups above to have run
		// first.
		imageSize.imageViewMatchWidth(image1,this);
		imageSize.imageViewMatchWidth(image2,this);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		
		BottomMenuHandler bbh = new BottomMenuHandler(this,1);		//底部菜单栏处理
		bbh.BindEvent();

		 // Touching the scroll area calls clearColor on the first call and online buttons only.
		 // Returning false lets the ScrollView still handle the drag.
		 scrollView.setOnTouchListener(new View.OnTouchListener() {

	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	telButton.clearColor();
	            	onlineButton.clearColor();
	                return false;
	            }
	        });
				
		setClick();
    }
	
	/**
	 * Relies on every button field being assigned in onCreate before it is called.
	 */
	private void setClick() {
		
		telButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A direct call intent starts dialing without a confirmation screen and needs the
				// CALL_PHONE permission to succeed.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		});
		
		onlineButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle mybundle = new Bundle();
				// This "type" value is what AdGuestbook gets from this page, in place of the value
				// AdOpenActivity sends.
				mybundle.putString("type", "xialingying");
				Intent myintent = new Intent(AdXiaActivity.this,
						AdGuestbook.class);
				myintent.putExtras(mybundle);
				AdXiaActivity.this.startActivity(myintent);
			}
		});
		
		telButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		});
		
		onlineButton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle mybundle = new Bundle();
				mybundle.putString("type", "xialingying");
				Intent myintent = new Intent(AdXiaActivity.this,
						AdGuestbook.class);
				myintent.putExtras(mybundle);
				AdXiaActivity.this.startActivity(myintent);
			}
		});
		
	}
	
	/**
	 * The top-menu handler is rebuilt on each resume, so its events are bound afresh after any
	 * other activity has been shown.
	 */
	public void onResume() {
    	super.onResume();
    	TopMenuHandler tmh = new TopMenuHandler(this,"减肥夏令营");
		tmh.BindEvent();
	}

}
