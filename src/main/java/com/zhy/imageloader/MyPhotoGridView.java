/*
 * Lets a vertical drag on the grid move PublishPhoto's rl_menu_botton panel, then snaps it to the
 * screen top (full screen) or to half the screen height. Moves of more than 10dp up, or down when
 * already full screen with the grid at its top, reposition the panel and consume the event. A
 * release after such a drag runs a 300 ms animation whose end listener commits the final Y and
 * flips isFullScreen.
 */
package com.zhy.imageloader;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.dranemex.web.ApplicationEx;
import com.dranemex.web.ui.PublishPhoto;
import com.dranemex.web.util.DipPx;

public class MyPhotoGridView extends GridView {
	public boolean isFullScreen = false;//判断是否全屏
	public boolean isTop = false;
	float down, up;
	/** 触屏Y坐标 **/
	private float lastYMove = -1;
	/** 移动距离 **/
	private float movedDistanceY;
	Handler handler = new Handler();
	private Context context;

	int mScreenHeight;

	public MyPhotoGridView(Context context){
		super(context);
		this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
		// Each constructor writes half the screen height into the static MyAdapter.botton_Y, so
		// the value is shared by every user of that field.
		MyAdapter.botton_Y = mScreenHeight / 2;
	 }
	public MyPhotoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
		MyAdapter.botton_Y = mScreenHeight / 2;
    }
    public MyPhotoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
		MyAdapter.botton_Y = mScreenHeight / 2;
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both positions are read fresh on every event. A child at index 0 must exist, and its top
		// is 0 only when the grid is scrolled fully up.
		float mMenuY = PublishPhoto.rl_menu_botton.getY();
		//第一个子项的顶部
		float top = PublishPhoto.mGridView.getChildAt(0).getTop();
		if(ev.getAction()==MotionEvent.ACTION_DOWN)//当手指按下的时候
		{
			down = ev.getY();
			MyAdapter.canClick =true;
	    }
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					if((down-ev.getY())>DipPx.dip2px(context, 10)){//向上滑动
						if(!isFullScreen){
							MyAdapter.isDelSelect=false;
							MyAdapter.canClick=false;

								// The first qualifying move captures lastYMove, so movedDistanceY
								// starts at 0 and the panel does not jump. Later moves shift the
								// panel's current Y by the travel since that capture.
								float tempY = ev.getY();
								// 计算实际y方向移动距离
								if (lastYMove == -1) {
									lastYMove = tempY;
								}
								movedDistanceY = tempY - lastYMove;
								PublishPhoto.rl_menu_botton.setY(movedDistanceY + mMenuY);

							// Returning true skips super.dispatchTouchEvent, so the grid does not
							// scroll while the panel is being dragged.
							return true;
						}
					}else if((down-ev.getY())<DipPx.dip2px(context, -10)){
						if(isFullScreen&&top==0f){//已经全屏且列表在顶部时向下滑动
							MyAdapter.isDelSelect=false;
							MyAdapter.canClick=false;

								float tempY = ev.getY();
								// 计算实际y方向移动距离
								if (lastYMove == -1) {
									lastYMove = tempY;
								}
								movedDistanceY = tempY - lastYMove;
								PublishPhoto.rl_menu_botton.setY(movedDistanceY + mMenuY);

							return true;
						}
					}

		}else if(ev.getAction()==MotionEvent.ACTION_UP){
			if(!MyAdapter.canClick){//MyAdapter.canClick为true就说明向上向下滑动距离小于了10像素，则不进行移动
				up = ev.getY();
				lastYMove = -1;
				final TranslateAnimation animation ;
				// With a 1600px screen the cut-off is 400. A panel at 300 animates by -300 to 0,
				// and one at 500 animates by +300 to 800.
				if(mMenuY<mScreenHeight/4){
					animation=new TranslateAnimation(0, 0, 0,-mMenuY);
					animation.setDuration(300);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {

							// The animation only shifts drawing, so the real Y is set and the
							// animation cleared here. Clicks come back only once the snap
							// finishes.
							PublishPhoto.rl_menu_botton.setY(0);
							PublishPhoto.rl_menu_botton.clearAnimation();
							MyAdapter.canClick=true;
							isFullScreen = true;
						}
					});
					PublishPhoto.rl_menu_botton.startAnimation(animation);
				}else{
					animation=new TranslateAnimation(0, 0, 0,mScreenHeight/2-mMenuY);
					animation.setDuration(300);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							PublishPhoto.rl_menu_botton.setY(mScreenHeight/2);
							PublishPhoto.rl_menu_botton.clearAnimation();
							MyAdapter.canClick=true;
							isFullScreen = false;
						}
					});
					PublishPhoto.rl_menu_botton.startAnimation(animation);
				}
			}
		}
		// 如果拦截了事件，就不会往下传递了。
		return super.dispatchTouchEvent(ev);
	}
}
