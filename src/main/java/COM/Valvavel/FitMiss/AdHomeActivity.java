/*
 * Acts as a menu page whose three width-fitted buttons open AdOpenActivity, AdCloseActivity and
 * AdXiaActivity, and whose submit button opens AdYuyueAdd. Each target is opened through
 * OpenActivity.open with this activity and a new instance of the target. Touching the scroll area
 * clears the pressed colour of all three buttons, and the top menu title is bound on every resume.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Controller.NewButton;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.imageSize;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ScrollView;

public class AdHomeActivity extends BaseActivity 
{
	private NewButton openBtn = null;
	private NewButton closeBtn = null;
	private NewButton xiaBtn = null;
	private ScrollView scrollView = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adhome_activity);
        openBtn = (NewButton)findViewById(R.id.adOpenBtn);
        closeBtn = (NewButton)findViewById(R.id.adCloseBtn);
        xiaBtn = (NewButton)findViewById(R.id.adXiaBtn);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        
        // The buttons are resized to the screen width right after lookup and before any listener
        // is added.
        imageSize.viewMatchWidth(openBtn, this);
    	imageSize.viewMatchWidth(closeBtn, this);
        imageSize.viewMatchWidth(xiaBtn, this);
        
        BottomMenuHandler bbh = new BottomMenuHandler(this,1);
        bbh.BindEvent();
        
    	scrollView.setOnTouchListener(new OnTouchListener(){
    		@Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
		        openBtn.clearColor();
		        closeBtn.clearColor();
		        xiaBtn.clearColor();
			    // Returning false leaves the touch to the ScrollView, so scrolling still works
			    // after the colours are cleared.
			    return false;
		    }
    	});
    	openBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				OpenActivity.open(AdHomeActivity.this, new AdOpenActivity());
			}
    	});
    	closeBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				OpenActivity.open(AdHomeActivity.this, new AdCloseActivity());
			}
    	});
    	xiaBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				OpenActivity.open(AdHomeActivity.this, new AdXiaActivity());
			}
    	});
    	// 预约体验
    	findViewById(R.id.submitBtn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				OpenActivity.open(AdHomeActivity.this, new AdYuyueAdd());
			}
    	});
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Rebinding on each resume re-applies the top menu when the user comes back from one of
    	// the pages opened here.
    	TopMenuHandler tmh = new TopMenuHandler(this,"增值服务");
		tmh.BindEvent();
    }
}
