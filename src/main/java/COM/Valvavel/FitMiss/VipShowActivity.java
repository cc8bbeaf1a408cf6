/*
 * Shows two full-width images with a buy button that opens AlipayActivity and a sell button that
 * opens TalkActivity. onCreate inflates the layout, looks up the four views, and resizes both
 * images through imageSize.imageViewMatchWidth. It then wires both clicks through
 * OpenActivity.open and binds the bottom menu with index 1. onResume rebuilds the top menu with
 * this screen's title each time the activity comes back to the foreground.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.imageSize;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class VipShowActivity extends BaseActivity{
	private Button buyBtn=null;
	private Button sellBtn=null;
	private ImageView vipView=null;
	private ImageView vipView2=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.vipshow_activity);
		
		buyBtn=(Button)this.findViewById(R.id.buyBtn);
		sellBtn=(Button)this.findViewById(R.id.sellBtn);
		vipView=(ImageView)this.findViewById(R.id.vipView);
		vipView2=(ImageView)this.findViewById(R.id.vipView2);
		
		imageSize.imageViewMatchWidth(vipView, this);
		imageSize.imageViewMatchWidth(vipView2, this);
		
		buyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OpenActivity.open(VipShowActivity.this, new AlipayActivity());
				
			}
		});
		
		sellBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OpenActivity.open(VipShowActivity.this, new TalkActivity());
			}
		});
		
		BottomMenuHandler bbh = new BottomMenuHandler(this,1);
		bbh.BindEvent();
	}
	@Override
	public void onResume() {
		super.onResume();
		// A new TopMenuHandler is built on every resume rather than once in onCreate, so its
		// binding is redone whenever the screen returns.
		TopMenuHandler tmh=new TopMenuHandler(this,"VIP专区");
		tmh.BindEvent();
	}
}
