// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer, a video player view): only the members this app calls.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * A player view that renders no video. It plays its address through GSYVideoManager, keeps the
 * play state and reports it to the VideoAllCallBack: prepared after startPlayLogic, stop and
 * resume when its start button is clicked. Its back, fullscreen and start buttons are image
 * views that show a solid placeholder with their word (返回, 全屏, 播放).
 */
public class StandardGSYVideoPlayer extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;

    protected int mCurrentState = CURRENT_STATE_NORMAL;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUrl;
    private String mTitle;
    private boolean mLooping;
    private boolean mPausedByLifecycle;
    private VideoAllCallBack mVideoAllCallBack;
    private ImageView mBackButton;
    private ImageView mFullscreenButton;
    private ImageView mStartButton;

    /**
     * fullFlag is ignored in this stub; in GSYVideoPlayer this constructor builds the player that
     * is shown in fullscreen mode.
     */
    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        mBackButton = new ImageView(context);
        mBackButton.setImageDrawable(new WordDrawable("返回", 0xFF1565C0, 14 * density));
        addView(mBackButton, new LayoutParams(size, size, Gravity.TOP | Gravity.START));
        mFullscreenButton = new ImageView(context);
        mFullscreenButton.setImageDrawable(new WordDrawable("全屏", 0xFF2E7D32, 14 * density));
        addView(mFullscreenButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));
        mStartButton = new ImageView(context);
        mStartButton.setImageDrawable(new WordDrawable("播放", 0xFFC62828, 14 * density));
        addView(mStartButton, new LayoutParams(size, size, Gravity.CENTER));
        mStartButton.setOnClickListener(v -> clickStartButton());
    }

    /**
     * cacheWithPlay is ignored in this stub; in GSYVideoPlayer it makes the player cache the video
     * while it plays.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mUrl = url;
        mTitle = title;
        return true;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    /**
     * In this stub the flag is only stored and playback never completes, so nothing replays;
     * GSYVideoPlayer starts the video again on completion when looping is on.
     */
    public void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void setVideoAllCallBack(VideoAllCallBack videoAllCallBack) {
        mVideoAllCallBack = videoAllCallBack;
    }

    protected GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /**
     * In this stub only the state is stored; GSYVideoPlayer also shows and hides its controls and
     * progress for each state.
     */
    protected void setStateAndUi(int state) {
        mCurrentState = state;
    }

    /** Prepares the address and starts it; onPrepared follows on the main thread. */
    public void startPlayLogic() {
        // In this stub onPrepared comes on the next main-loop turn for any address, and
        // onPlayError is never called; GSYVideoPlayer waits for its media player to prepare and
        // reports a failure through onPlayError.
        setStateAndUi(CURRENT_STATE_PREPAREING);
        getGSYVideoManager().prepare(mUrl);
        mHandler.post(() -> {
            if (mCurrentState != CURRENT_STATE_PREPAREING) return;
            getGSYVideoManager().start();
            setStateAndUi(CURRENT_STATE_PLAYING);
            if (mVideoAllCallBack != null) mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
        });
    }

    private void clickStartButton() {
        if (mCurrentState == CURRENT_STATE_NORMAL) {
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStartIcon(mUrl, mTitle, this);
            startPlayLogic();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickStop(mUrl, mTitle, this);
            getGSYVideoManager().pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            if (mVideoAllCallBack != null) mVideoAllCallBack.onClickResume(mUrl, mTitle, this);
            getGSYVideoManager().start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /** Pauses a playing video, as when its screen goes to the background. */
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            getGSYVideoManager().pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
            mPausedByLifecycle = true;
        }
    }

    /** Plays again a video that onVideoPause paused. */
    public void onVideoResume() {
        if (mPausedByLifecycle && mCurrentState == CURRENT_STATE_PAUSE) {
            getGSYVideoManager().start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
        mPausedByLifecycle = false;
    }

    public int getCurrentPositionWhenPlaying() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
            return (int) getGSYVideoManager().getCurrentPosition();
        }
        return 0;
    }

    /** Moves the play position; onSeekComplete follows on the main thread. */
    public void seekTo(long position) {
        getGSYVideoManager().seekTo(position);
        mHandler.post(this::onSeekComplete);
    }

    public void onSeekComplete() {
    }

    /**
     * The three seek-bar methods are empty in this stub, which has no progress bar; GSYVideoPlayer
     * seeks to the chosen time when the user lets go of its bar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /** A button's placeholder art: a solid rounded square in its colour with its word in white. */
    private static class WordDrawable extends Drawable {
        private final String mWord;
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

        WordDrawable(String word, int color, float textSize) {
            mWord = word;
            mFill.setColor(color);
            mText.setColor(Color.WHITE);
            mText.setTextSize(textSize);
            mText.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float r = b.height() / 6f;
            canvas.drawRoundRect(new RectF(b), r, r, mFill);
            canvas.drawText(mWord, b.exactCenterX(), b.exactCenterY() - (mText.ascent() + mText.descent()) / 2, mText);
        }

        @Override
        public void setAlpha(int alpha) {
            mFill.setAlpha(alpha);
            mText.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mFill.setColorFilter(colorFilter);
            mText.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
