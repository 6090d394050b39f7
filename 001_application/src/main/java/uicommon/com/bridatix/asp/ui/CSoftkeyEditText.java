/*
 * An EditText that reports three events to one optional listener: a Back key press seen before the
 * input method handles it, a touch release, and window focus changes. Each override reports first
 * and then returns the superclass result, so the listener observes events but never consumes them.
 * Without a listener, every event just goes to the superclass.
 */
package uicommon.com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CSoftkeyEditText extends EditText {
	public interface OnEditKeyClickListener {
		void onHardwareBackKeyClick(View view);
		void onEditTextTouch(View view);
		void onWindowFocusChanged(View view, boolean hasWindowFocus);
	}
	
	private OnEditKeyClickListener listener;
	
	
	public CSoftkeyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}


	public CSoftkeyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CSoftkeyEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only key-down is reported, so one Back press calls the listener once and not again on
		// key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				
				if(listener!=null)
				{
					listener.onHardwareBackKeyClick(this);
				}
			}
		}
		// The superclass result is returned unchanged, so the input method still gets its normal
		// Back handling.
		return super.onKeyPreIme(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction();

		// Only ACTION_UP is reported, giving one call per tap instead of one per move event.
		if (action == MotionEvent.ACTION_UP) {
			
			if(listener!=null)
			{
				listener.onEditTextTouch(this);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		// Default focus handling runs before the listener sees the change.
		super.onWindowFocusChanged(hasWindowFocus);
		if(listener!=null)
		{
			listener.onWindowFocusChanged(this, hasWindowFocus);
		}
		
		
	}
	
	/**
	 * Replaces any earlier listener. Passing null turns off all three callbacks.
	 */
	public void setOnEditKeyClickListener(OnEditKeyClickListener listener) {
		this.listener = listener;
	}
	

	
}
