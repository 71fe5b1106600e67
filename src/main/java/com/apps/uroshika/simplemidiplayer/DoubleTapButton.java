/*
 * A button with three states driven by gestures. A confirmed single tap moves it from off to ON1,
 * a double tap switches between ON1 and ON2 while it is on, and a long press resets it to off.
 * Touches go to a GestureDetector that calls back into this class, and each gesture also notifies
 * the listener given through the matching setter. updateButton shows the state as the image from
 * setBackImageResources, or as a text label when that slot is -1.
 */
package com.apps.uroshika.simplemidiplayer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class DoubleTapButton extends Button implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener{

	public interface OnSingleTapListener{
		public void onSingleTap(View view);
	}
	
	public interface OnDoubleTapListener{
		public void onDoubleTap(View view);
	}

	public interface OnLongTapListener{
		public void onLongTap(View view);
	}
	
	// Button State
	public static final int STATE_OFF  = 0;
	/**
	 * mState indexes mBackImgResId, so the state values must stay 0 to 2.
	 */
	public static final int STATE_ON1  = 1;
	public static final int STATE_ON2  = 2;
	
	private GestureDetector mGestureDetector = null;
	
	private OnSingleTapListener mSingleTapListener;
	private OnDoubleTapListener mDoubleTapListener;
	private OnLongTapListener   mLongTapListener;

	private int mState = STATE_OFF;
	/**
	 * -1 marks a state with no image, which makes updateButton fall back to text.
	 */
	private int[] mBackImgResId ={-1,-1,-1};
	
	public DoubleTapButton(Context context){
		super(context);
		this.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(context, this);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press ends in off whatever the earlier state was. The listener is called before
		// the display updates.
		mState = STATE_OFF;
		mLongTapListener.onLongTap(this);		
		updateButton();
		return;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// From ON1 or ON2 a single tap keeps the state, but the listener is still called.
		if (mState == STATE_OFF){
			mState = STATE_ON1;
			updateButton();
		}	
		mSingleTapListener.onSingleTap(this);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		// A double tap while off is consumed without changing state or calling the listener.
		if (mState == STATE_OFF)
			return true;
		
		if (mState == STATE_ON1){
			mState = STATE_ON2;
		}else if (mState == STATE_ON2){
			mState = STATE_ON1;
		}
		mDoubleTapListener.onDoubleTap(this);
		updateButton();

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch goes to the detector, and its return value decides whether the touch counts
		// as consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	// Set Gesture Listener
    public void setOnSingleTapListener(OnSingleTapListener inListener){
    	mSingleTapListener = inListener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener inListener){
    	mDoubleTapListener = inListener;
    }

    public void setOnLongTapListener(OnLongTapListener inListener){
    	mLongTapListener = inListener;
    }
    
    // Set State Of Button
    public void setState(int inState){
    	// Values outside 0 to 2 are ignored, which keeps mState a valid index.
    	if (inState >= STATE_OFF && inState <= STATE_ON2){
    		mState = inState;
    		updateButton();
    	}
    	
    	return;
    }
    
    // Set Button Images
    public void setBackImageResources(int[] backImgRes){
    	// Only the first three entries are used, and a shorter array is ignored. The background
    	// shows the off image whatever the current state is.
    	if (backImgRes.length >= 3){  
    		for(int i = 0 ; i < 3 ; i++)
    			mBackImgResId[i] = backImgRes[i]; 		
    		this.setBackgroundResource(mBackImgResId[0]);
    	}
    }
    
    private void updateButton(){
    	// Example: with images {a, b, -1}, ON1 shows image b and ON2 shows the text On2.
    	if (mBackImgResId[mState] == -1){
    	  // Use default Button display
    		switch(mState){
    		case STATE_OFF:
    			this.setText("Off");
    			break;
    		case STATE_ON1:
    			this.setText("On1");
    			break;
    		case STATE_ON2:
    			this.setText("On2");
    			break;
    		default:
    			break;    						
    		}
    	}else
    	{
    		this.setBackgroundResource(mBackImgResId[mState]);    		
    	}
    }
}
