/*
 * A card view that fills a session's title, speaker, location and description into four text views
 * found after inflation, and hides any view whose value is null or empty.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;

public class MidweekSessionListItem extends FrameLayout {
	private Context mContext = null;
	private TextView mTextTitle = null;
	private TextView mTextSubTitle = null;
	private TextView mTextCaption = null;
	private TextView mTextDescription = null;
	private FrameLayout mLayoutButton = null;

	public MidweekSessionListItem(Context context, AttributeSet attrs) {
		// Both shorter constructors chain to the three-argument one.
		this(context, attrs, 0);
		mContext = context;
	}

	public MidweekSessionListItem(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	public MidweekSessionListItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Skip the view setup when rendered in the layout editor
		if (isInEditMode()) {
			return;
		}

		mTextTitle = (TextView) findViewById(R.id.text_session_title);
		mTextSubTitle = (TextView) findViewById(R.id.text_session_subtitle);
		mTextCaption = (TextView) findViewById(R.id.text_session_caption);
		mTextDescription = (TextView) findViewById(R.id.text_session_description);

		mLayoutButton = (FrameLayout) findViewById(R.id.layout_session_button);
	}

	/**
	 * Sets everything up for the item card
	 * 
	 * @param session_info
	 *            The session params
	 */
	public void setDetails(EventJson.ItemSessionJson session_info) {

		// Null info leaves every view as it was.
		if (session_info != null) {
			if (session_info.title != null && !session_info.title.isEmpty())
				mTextTitle.setText(session_info.title);
			else
				mTextTitle.setVisibility(GONE);

			// The speaker goes into the subtitle view and, below, the location goes into the
			// caption view.
			if (session_info.speaker != null && !session_info.speaker.isEmpty())
				mTextSubTitle.setText(session_info.speaker);
			else
				mTextSubTitle.setVisibility(GONE);

			if (session_info.location != null
					&& !session_info.location.isEmpty())
				mTextCaption.setText(session_info.location);
			else
				mTextCaption.setVisibility(GONE);

			if (session_info.description != null
					&& !session_info.description.isEmpty())
				mTextDescription.setText(session_info.description);
			else
				mTextDescription.setVisibility(GONE);
		}
	}
}
