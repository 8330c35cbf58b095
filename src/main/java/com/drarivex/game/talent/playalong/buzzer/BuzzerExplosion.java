/*
 * Plays an explosion as a sequence of image frames and tells a listener when the last frame has
 * been shown. createExplosion must run before animate, because it inflates the view and creates
 * the Handler. animate starts a Timer whose task advances the frame index every FRAME_DELAY ms and
 * sends it in a message. The Handler decodes that drawable into the ImageView and, on the final
 * frame, stops the timer and calls the listener. The timer, index, image view and listener are
 * static, so all instances share one animation state.
 */
package com.drarivex.game.talent.playalong.buzzer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.drarivex.game.talent.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

//
// =========================================== BuzzerExplosion =========================================================
//
public class BuzzerExplosion extends Fragment {
	public interface BuzzerExplosionEventListener {
		void BuzzerExplosionEnd();
	}

	/**
	 * Static: calling setListener on any instance replaces the listener for all of them.
	 */
	private static BuzzerExplosionEventListener mListener;
	private static final int ANIM_START = R.drawable.explosion01;
	private static final int ANIM_END = R.drawable.explosion60;
	private static Timer _timer = null;
	private static int _index = 0;
	private static ImageView mExplosion;
	private View mView;
	private MyHandler handler;
	/**
	 * 100 ms per frame, about ten frames per second.
	 */
	private final int FRAME_DELAY = 100;

	// ===========================================================================================
	// setListener
	// ===========================================================================================
	public void setListener(BuzzerExplosionEventListener listener) {
		mListener = listener;
	}

	// ===========================================================================================
	// getView
	// ===========================================================================================
	public View getView() {
		return mView;
	}

	// ===========================================================================================
	// createExplosion
	// ===========================================================================================
	public void createExplosion(LayoutInflater layoutInflater) {
		// Set-up all the views
		mView = layoutInflater.inflate(R.layout.game_buzzer_explosion, null);

		// Get the Explosion Image
		mExplosion = (ImageView) mView.findViewById(R.id.explosion);

		// A Handler built without a Looper argument binds to the calling thread's Looper, so
		// frames are drawn on that thread.
		handler = new MyHandler();
	}

	// ===========================================================================================
	// animate
	// ===========================================================================================
	public void animate() {
		// Cancelling an earlier timer lets animate restart the sequence from the beginning instead
		// of running two timers on the same index.
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		// Frames are consecutive drawable ids from explosion01 to explosion60
		_index = ANIM_START;
		_timer = new Timer();
		_timer.schedule(new TickClass(), 0, FRAME_DELAY);
	}

	// ===========================================================================================
	// setImage
	// ===========================================================================================
	private static void setImage(int resource_id) {
		// Each frame is decoded from the raw resource on every tick; the stream is closed in
		// finally even if decoding throws.
		InputStream is = AppContextProvider.getContext().getResources().openRawResource(resource_id);
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}
		// decodeStream returns null for data it cannot decode, and passing null here clears the
		// image.
		mExplosion.setImageBitmap(bmp);
	}

	// ===========================================================================================
	// checkForEndAnim
	// ===========================================================================================
	private static void checkForEndAnim() {
		boolean anim_end = false;

		if (_index >= ANIM_END)
			anim_end = true;

		if (anim_end) {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}

			if (mListener != null)
				mListener.BuzzerExplosionEnd();
		}
	}

	// ===========================================================================================
	// setVisibility
	// ===========================================================================================
	public void setVisibility(int visibility) {
		mView.setVisibility(visibility);
	}

	// ===========================================================================================
	// TickClass
	// ===========================================================================================
	private class TickClass extends TimerTask {
		@Override
		public void run() {
			// The check comes before the increment, so the last message carries ANIM_END and the
			// following tick only cancels this task.
			if (_index >= ANIM_END) {
				cancel();
				return;
			}
			_index++;
			// The index travels in arg1, so the Handler draws the value from send time even if
			// _index moves on before the message is handled.
			handler.sendMessage(handler.obtainMessage(0, _index, 0));
		}
	}

	// ===========================================================================================
	// MyHandler
	// ===========================================================================================
	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setImage(msg.arg1);
			// Only the final frame triggers the end check, which cancels the Timer and notifies
			// the listener.
			if (msg.arg1 >= ANIM_END)
				checkForEndAnim();
		}
	}
}
