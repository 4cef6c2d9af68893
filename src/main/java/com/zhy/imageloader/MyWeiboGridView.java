/*
 * Drags PublishWeibo's rl_menu_botton panel with vertical finger movement on the grid. On release
 * it snaps the panel either to Y 0 (full screen) or to the resting Y held in
 * WeiboMyAdapter.botton_Y. A move of more than 10dp up, or down while full screen with the grid at
 * its top, clears WeiboMyAdapter.canClick and moves the panel. ACTION_UP after such a drag
 * animates for 300 ms, and the end listener commits the position, re-enables clicks and updates
 * isFullScreen.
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
import com.dranemex.web.ui.PublishWeibo;
import com.dranemex.web.util.DipPx;

public class MyWeiboGridView extends GridView {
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

	public MyWeiboGridView(Context context){
		super(context);
		this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
	 }
	public MyWeiboGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
    }
    public MyWeiboGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
		mScreenHeight = ApplicationEx.getInstance().getAppInfo().getDevice().getScreenHeight();
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// botton_Y is filled lazily with half the screen height on the first event that finds it
		// at 0. A nonzero value set elsewhere is kept.
		if(WeiboMyAdapter.botton_Y == 0){
			WeiboMyAdapter.botton_Y = mScreenHeight / 2;
		}
		float mMenuY = PublishWeibo.rl_menu_botton.getY();
		//第一个子项的顶部
		float top = PublishWeibo.mGridView.getChildAt(0).getTop();
		if(ev.getAction()==MotionEvent.ACTION_DOWN)//当手指按下的时候
		{
			down = ev.getY();
			WeiboMyAdapter.canClick =true;
	    }
		else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					if((down-ev.getY())>DipPx.dip2px(context, 10)){//向上滑动
						if(!isFullScreen){
							// Clearing isDelSelect makes WeiboMyAdapter draw its placeholder
							// before loading each photo. Clearing canClick stops a drag from also
							// toggling a selection.
							WeiboMyAdapter.isDelSelect=false;
							WeiboMyAdapter.canClick=false;

								// lastYMove is -1 between drags. The first qualifying move stores
								// its Y, so the panel starts moving from a zero offset.
								float tempY = ev.getY();
								// 计算实际y方向移动距离
								if (lastYMove == -1) {
									lastYMove = tempY;
								}
								movedDistanceY = tempY - lastYMove;
								PublishWeibo.rl_menu_botton.setY(movedDistanceY + mMenuY);

							// Consuming the event keeps the grid from scrolling while the panel
							// moves.
							return true;
						}
					}else if((down-ev.getY())<DipPx.dip2px(context, -10)){
						if(isFullScreen&&top==0f){//已经全屏且列表在顶部时向下滑动
							WeiboMyAdapter.isDelSelect=false;
							WeiboMyAdapter.canClick=false;

								float tempY = ev.getY();
								// 计算实际y方向移动距离
								if (lastYMove == -1) {
									lastYMove = tempY;
								}
								movedDistanceY = tempY - lastYMove;
								PublishWeibo.rl_menu_botton.setY(movedDistanceY + mMenuY);

							return true;
						}
					}

		}else if(ev.getAction()==MotionEvent.ACTION_UP){
			if(!WeiboMyAdapter.canClick){//WeiboMyAdapter.canClick为true就说明向上向下滑动距离小于了10像素，则不进行移动
				up = ev.getY();
				lastYMove = -1;
				final TranslateAnimation animation ;
				// The cut-off is half the space below the resting position minus 50px. With a
				// 1600px screen and botton_Y 800 the cut-off is 350, so a panel at 300 snaps up by
				// -300 to 0, while one at 400 snaps down by 400 to 800.
				if(mMenuY<(mScreenHeight-WeiboMyAdapter.botton_Y)/2-50){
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

							PublishWeibo.rl_menu_botton.setY(0);
							PublishWeibo.rl_menu_botton.clearAnimation();
							WeiboMyAdapter.canClick=true;
							isFullScreen = true;
						}
					});
					PublishWeibo.rl_menu_botton.startAnimation(animation);
				}else{
					animation=new TranslateAnimation(0, 0, 0,WeiboMyAdapter.botton_Y-mMenuY);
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
							PublishWeibo.rl_menu_botton.setY(WeiboMyAdapter.botton_Y);
							PublishWeibo.rl_menu_botton.clearAnimation();
							WeiboMyAdapter.canClick=true;
							// Returning to rest sets isDelSelect, so later adapter redraws skip
							// the placeholder image until another drag clears it.
							WeiboMyAdapter.isDelSelect = true;
							isFullScreen = false;
						}
					});
					PublishWeibo.rl_menu_botton.startAnimation(animation);
				}
			}
		}
		// 如果拦截了事件，就不会往下传递了。
		return super.dispatchTouchEvent(ev);
	}
}
