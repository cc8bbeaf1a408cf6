/*
 * Shows a page of two images fitted to the screen width and two pairs of buttons, each pair
 * offering a phone call or an online question. The call buttons dial a fixed number straight away
 * through ACTION_CALL. The online buttons open AdGuestbook with type "fengbishi", so that list
 * shows and posts messages of that kind. The bottom menu is bound once in onCreate, and the top
 * menu with its title on every resume.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ScrollView;

public class AdCloseActivity extends BaseActivity
{
	private ImageView image1 = null;
	private ImageView image2 = null;
	private ScrollView scrollView = null;
	private NewButton telButton = null;
	private NewButton onlineButton = null;
	private NewButton telButton2 = null;
	private NewButton onlineButton2 = null;
	/**
	 * Called when the activity is first created.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.adclose_activity);
        
        image1 = (ImageView)findViewById(R.id.image1);
    	image2 = (ImageView)findViewById(R.id.image2);
    	
    	telButton = (NewButton)findViewById(R.id.telBtn);
    	onlineButton = (NewButton)findViewById(R.id.onlineBtn);
    	
    	telButton2 = (NewButton)findViewById(R.id.telBtn2);
    	onlineButton2 = (NewButton)findViewById(R.id.onlineBtn2);
    	
    	// Both images are scaled to the screen width right after lookup, so the views must exist
    	// before these calls.
    	imageSize.imageViewMatchWidth(image1, this);
    	imageSize.imageViewMatchWidth(image2, this);
    	
    	scrollView = (ScrollView)findViewById(R.id.scrollView);
		BottomMenuHandler bbh = new BottomMenuHandler(this,1);
        bbh.BindEvent();
        
        // Touching the scroll area clears the pressed colour of only telButton and onlineButton;
        // returning false lets the ScrollView still get the event and scroll.
        scrollView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				telButton.clearColor();
				onlineButton.clearColor();
				return false;
			}
        	
        });
    	// setClick runs after all four buttons are looked up, since each listener is attached to a
    	// field that would otherwise still be null.
    	setClick();
    }
    
    private void setClick()
    {
    	telButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
		    	// ACTION_CALL places the call without a confirmation screen, which Android allows
		    	// only when the app holds the call-phone permission.
		    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
		    	startActivity(intent);
			}
    		
    	});
    	onlineButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Bundle mybundle = new Bundle();
				// AdGuestbook reads this "type" extra in onCreate and sends it to the server with
				// every request.
				mybundle.putString("type", "fengbishi");
				Intent myintent = new Intent();
				myintent.setClass(AdCloseActivity.this, AdGuestbook.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
    		
    	});
    	telButton2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
		    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
		    	startActivity(intent);
			}
    		
    	});
    	onlineButton2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Bundle mybundle = new Bundle();
				mybundle.putString("type", "fengbishi");
				Intent myintent = new Intent();
				myintent.setClass(AdCloseActivity.this, AdGuestbook.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
    		
    	});
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Binding here rather than in onCreate re-applies the top menu each time the page comes
    	// back to the front.
    	TopMenuHandler tmh = new TopMenuHandler(this,"封闭式减肥");
		tmh.BindEvent();
    }
}
