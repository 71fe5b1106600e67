/*
 * A vertical Android view that wraps a MediaPlayer with a seek bar and time labels, five cue
 * buttons with position markers, and rewind, stop, play/pause and fast-forward buttons. The
 * constructor builds the child views and then a single-thread scheduler, and setFilePath must
 * prepare the player before playback or seeking is useful. While playing, a scheduled task posts
 * updatePosRun to the UI handler every 500 ms; it moves the seek bar and jumps back to the loop
 * start once the loop end is passed. Cue state is shared through mRepeatPos and mLoopFlg, from
 * which updateLoopSetting derives the loop bounds, and mCurPos is the position Play resumes from.
 */
package com.apps.uroshika.simplemidiplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Suppresses the lint warning for the assert in updateLoopSetting.
 */
@SuppressLint("Assert")
public class MediaPlayerView extends LinearLayout {

	/**
	 * A single press (ACTION_DOWN) of REW or FF jumps 3000 ms, and each later ACTION_MOVE event
	 * during the same press jumps another 200 ms.
	 */
	final int REW_FFW_MSEC_ONE_PUSH		= 3000;		//クイック再生用の時間(ms)
	final int REW_FFW_MSEC_LONG_PUSH	= 200;		//クイック再生用の時間(ms)
	/**
	 * Sizes the marker, button, position and flag arrays, so it must match the row count of
	 * MARKER_RES_IDS and of repeatBtnBackResId.
	 */
	final int REPEAT_POS_CNT			= 5;		//リピートポイントの数

	/**
	 * Width of the window after mLoopEnd in which a polled position triggers the jump back; with
	 * mLoopEnd 20000, positions 20000 to 22999 jump, while a seek to 23000 or later plays on.
	 */
	final int LOOP_TIME_DURATION		= 3000;		//ループ終了としてみなす時間(ms)

	//ImageViewのResourceのIDリスト
	final int[][] MARKER_RES_IDS = {
			{R.drawable.marker_a, R.drawable.marker_a_repeat},
			{R.drawable.marker_b, R.drawable.marker_b_repeat},
			{R.drawable.marker_c, R.drawable.marker_c_repeat},
			{R.drawable.marker_d, R.drawable.marker_d_repeat},
			{R.drawable.marker_e, R.drawable.marker_e_repeat}};

	/**
	 * Filled from the default display in createViews and used only to size the cue and transport
	 * buttons in pixels.
	 */
	private Point mWindowSize = new Point();		//ウィンドウサイズ
	private TextView mCurTime = null;				//現在の再生位置時間
	private TextView mTotalTime = null;				//トータル時間
	private SeekBar mCurPosSeekBar = null;			//現在の再生位置実数値
	private ImageView[] mRepeatPointMarker = new ImageView[REPEAT_POS_CNT];	//リピートポイントマーカー
	private DoubleTapButton[] mRepeatBtns = new DoubleTapButton[REPEAT_POS_CNT];	//リピートボタン
	private Button mRewButton = null;				//REW button
	private Button mPlayButton = null;				//Play button
	private Button mStopButton = null;				//Stop button
	private Button mFFButton = null;				//FF button

	private FileInputStream mFileInStream = null;	//再生に使うストリーム
	private int mCurPos = 0; //現在位置
	/**
	 * A value of -1 marks an unset cue; otherwise it is a position in milliseconds.
	 */
	private int[] mRepeatPos = new int[REPEAT_POS_CNT]; //リピートポイント
	private boolean[] mLoopFlg = new boolean[REPEAT_POS_CNT]; //ループするかどうかFlg
	/**
	 * mLoopStart, mLoopEnd and mIsLoopOn are never set directly; updateLoopSetting recomputes all
	 * three from mLoopFlg and mRepeatPos.
	 */
	private int mLoopStart = -1; //リピート開始位置
	private int mLoopEnd = -1; //リピート終了位置
	private boolean mIsLoopOn = false; //ループするかどうかFlg

	public interface OnPlaybackStartListener {
		void onPlay();
	}

	public interface OnPausedListener {
		void onPaused();
	}

	public interface OnStoppedListener {
		void onStopped();
	}

	private MediaPlayer mediaPlayer = new MediaPlayer();	//再生用のメディアプレイヤー
	private OnPlaybackStartListener mPlayListener = null;			//再生開始時のリスナー
	private OnPausedListener mPausedListener = null;			//再生一時停止時のリスナー
	private OnStoppedListener mStoppedListener = null;			//再生停止時のリスナー
	/**
	 * Created on the thread that constructs the view, so runnables posted from the scheduler
	 * thread run on that thread and can touch the widgets.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True only between the start and stop of a user drag, so the setProgress calls from
	 * updatePosRun do not feed back into a seek.
	 */
	private boolean isSeekbarTouched = false;
	private ScheduledExecutorService executor = null;
	/**
	 * Handle of the current 500 ms position poll; Pause, Stop and completion cancel it.
	 */
	private ScheduledFuture<?> future = null;

	public MediaPlayerView(Context context) {
		super(context);

		this.setOrientation(VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		//再生終了時のイベント
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// At the end of the file, the play button image is reset, the position poll is
			// cancelled and the stop listener is told.
			public void onCompletion(MediaPlayer mp) {
				mPlayButton.setBackgroundResource(R.drawable.button_play_pause_off);
				if (future != null)
					future.cancel(true);
				if(mStoppedListener != null)
					mStoppedListener.onStopped();
			}
		});
		// The views are built after the completion listener is registered; that listener uses
		// mPlayButton, which only exists once createViews has run.
		createViews(context);

		executor = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Runs on the handler thread every 500 ms while playing. With mLoopStart 5000 and mLoopEnd
	 * 20000, a poll reading 20300 seeks to 5000; the seek bar and label still show 20300 until the
	 * next poll.
	 */
	private Runnable updatePosRun = new Runnable() {
		public void run() {
			int curPos = mediaPlayer.getCurrentPosition();

			//ループ再生
			//終了時間付近になったらループ開始位置に移動
			if ((mIsLoopOn) && (mLoopEnd <= curPos) && (curPos < mLoopEnd + LOOP_TIME_DURATION)) {
				mediaPlayer.seekTo(mLoopStart);
			}

			//現在位置更新
			mCurPosSeekBar.setProgress(curPos);
			mCurTime.setText(getTimeFormatString(curPos));
		}
	};

	/**
	 * Sizes the seek bar to the width left between the two time labels, e.g. a 1080 px player with
	 * 100 px labels gives an 880 px bar; this needs real widths, which exist once the window has
	 * focus and layout has run.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		//レイアウト更新
		int curTimeViewWidth = mCurTime.getWidth();
		int totalTimeViewWidth = mTotalTime.getWidth();

		int playerWidth = this.getWidth();
		int seekbarWidth = playerWidth - (curTimeViewWidth + totalTimeViewWidth);
		mCurPosSeekBar.setLayoutParams(new LinearLayout.LayoutParams(seekbarWidth, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * MIDIプレイヤー オブジェクトを破棄する
	 */
	public void Destroy()
	{
		// The player is stopped, reset and then released, after which it can no longer be used;
		// the executor then accepts no new polls.
		mediaPlayer.stop();
		mediaPlayer.reset();
		mediaPlayer.release();

		executor.shutdown();
	}

	/**
	 * Viewを生成する
	 * @param context
	 */
	public void createViews(Context context) {
		//ウィンドウサイズ取得
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getSize(mWindowSize);

		//スピン、シークバー制御コントロール
		View seekPosControls = createSeekPosControls(context);
		// The three control rows are added in this order, so they stack top to bottom as seek row,
		// cue row, transport row.
		this.addView(seekPosControls);

		//リピート制御コントロール
		View repeatControls = createRepeatControls(context);
		this.addView(repeatControls);

		//再生制御コントロール
		View playControls = createPlayControls(context);
		this.addView(playControls);

		this.requestLayout();
	}

	/**
	 * スピン、シークバー制御コントロールを作成する
	 * @param context
	 * @return
	 */
	private View createSeekPosControls(Context context) {
		LinearLayout seekPosControlArea = new LinearLayout(context);
		seekPosControlArea.setOrientation(HORIZONTAL);
		seekPosControlArea.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		seekPosControlArea.setGravity(Gravity.CENTER | Gravity.BOTTOM);

		//現在時刻
		mCurTime = new TextView(context);
		mCurTime.setTextSize(14);
		mCurTime.setText("00:00");
		mCurTime.setTextColor(Color.WHITE);
		seekPosControlArea.addView(mCurTime);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setGravity(Gravity.START);

		//リピートポイントマーカー
		FrameLayout frameLayout = new FrameLayout(context);
	    // Markers are stacked at the left of a FrameLayout above the seek bar;
	    // updateRepeatPointView later shifts each one with a left margin and shows it.
	    for (int i = 0; i < REPEAT_POS_CNT; ++i) {
	    	mRepeatPointMarker[i] = new ImageView(context);
	    	mRepeatPointMarker[i].setImageResource(MARKER_RES_IDS[i][0]);
	    	mRepeatPointMarker[i].setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    	mRepeatPointMarker[i].setVisibility(View.INVISIBLE);
	    	frameLayout.addView(mRepeatPointMarker[i]);
	    }
	    linearLayout.addView(frameLayout);

		//シークバー
	    mCurPosSeekBar = new SeekBar(context);
	    // Stays disabled until setFilePath has prepared a file and set the maximum to its
	    // duration.
	    mCurPosSeekBar.setEnabled(false);
	    mCurPosSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isSeekbarTouched = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeekbarTouched = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only a user drag seeks; the reached position is saved into mCurPos so a
					// later Play resumes from there.
					if (isSeekbarTouched) {
						mediaPlayer.seekTo(progress);
						mCurPos = mediaPlayer.getCurrentPosition();
					}
			}
		});
	    linearLayout.addView(mCurPosSeekBar);
	    seekPosControlArea.addView(linearLayout);

		//トータル時間
	    mTotalTime = new TextView(context);
	    mTotalTime.setTextSize(14);
	    mTotalTime.setText("00:00");
	    mTotalTime.setTextColor(Color.WHITE);
	    seekPosControlArea.addView(mTotalTime);

		return seekPosControlArea;
	}

	/**
	 * リピート制御コントロールを作成する
	 * @param context
	 * @return
	 */
	private View createRepeatControls(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 15, 0, 0);
		linearLayout.setWeightSum(REPEAT_POS_CNT);
		linearLayout.setLayoutParams(layoutParams);

		//キュー・ボタンインスタンス共通のレイアウト
		LayoutParams btnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLayoutParams.weight = 1.0f;
		btnLayoutParams.setMargins(15, 15, 15, 15);
		// Each button takes a fifth of the window width minus its 15 px margins on both sides,
		// e.g. 1080 / 5 - 30 = 186 px wide and (int)(186 * 0.8) = 148 px high.
		btnLayoutParams.width = mWindowSize.x / REPEAT_POS_CNT - 30;
		btnLayoutParams.height = (int)(btnLayoutParams.width * 0.8);

		//キュー・ボタン Resource ID
		final int[][] repeatBtnBackResId = {
				{R.drawable.cue_button_a_off,R.drawable.cue_button_a_on,R.drawable.cue_button_a_on2},
				{R.drawable.cue_button_b_off,R.drawable.cue_button_b_on,R.drawable.cue_button_b_on2},
				{R.drawable.cue_button_c_off,R.drawable.cue_button_c_on,R.drawable.cue_button_c_on2},
				{R.drawable.cue_button_d_off,R.drawable.cue_button_d_on,R.drawable.cue_button_d_on2},
				{R.drawable.cue_button_e_off,R.drawable.cue_button_e_on,R.drawable.cue_button_e_on2},
		};

    	//キュー・ボタン
		for (int i = 0; i < REPEAT_POS_CNT; ++i){
			mRepeatPos[i] = -1;
			mLoopFlg[i] = false;
			mRepeatBtns[i] = new DoubleTapButton(context);
			mRepeatBtns[i].setLayoutParams(btnLayoutParams);
			mRepeatBtns[i].setBackImageResources(repeatBtnBackResId[i]);
			// The index stored as the tag is how each shared listener finds its cue slot.
			mRepeatBtns[i].setTag(i);
			//シングルタップ
			mRepeatBtns[i].setOnSingleTapListener(new DoubleTapButton.OnSingleTapListener() {
				@Override
				public void onSingleTap(View v) {
					int tag = (int) v.getTag();
					// The first tap on an unset cue stores the current position and shows its
					// marker; later taps only seek there (without starting playback), and only if
					// the stored position is within the duration.
					if (mRepeatPos[tag] < 0) {
						//位置設定
						mRepeatPos[tag] = mediaPlayer.getCurrentPosition();
						updateRepeatPointView(tag, true);
					}
					else if (mRepeatPos[tag] >= 0 && mRepeatPos[tag] <= mediaPlayer.getDuration()) {
						//シーク
						mCurPos = mRepeatPos[tag];
						mediaPlayer.seekTo(mCurPos);
						mCurPosSeekBar.setProgress(mCurPos);
					}
				}
			});
			//ダブルタップ
			mRepeatBtns[i].setOnDoubleTapListener(new DoubleTapButton.OnDoubleTapListener() {
				@Override
				public void onDoubleTap(View v) {
					int tag = (int) v.getTag();

					// A flagged cue is unflagged. An unflagged cue is flagged only while no loop
					// is on, so at most two flags are set through this path; otherwise the button
					// is put back to STATE_ON1 if its position is set.
					if (mLoopFlg[tag]) {
						mLoopFlg[tag] = false;
						//マーカーアイコン更新
						mRepeatPointMarker[tag].setImageResource(MARKER_RES_IDS[tag][0]);
					} else {
						//未設定の場合は2つポイントが設定されるまでループしない
						//2つ目が設定された場合はそのままループ設定
						if (!mIsLoopOn) {
							mLoopFlg[tag] = true;
							//マーカーアイコン更新
							mRepeatPointMarker[tag].setImageResource(MARKER_RES_IDS[tag][1]);
						} else {
							//2つ目を設定しようとした場合は、ループしない
							if (mRepeatPos[tag] >= 0) {
								mRepeatBtns[tag].setState(DoubleTapButton.STATE_ON1);
							}
						}
					}
					//フラグが変わったので、リピートポイント更新
					updateLoopSetting();
				}
			});
			//ロングタップ
			mRepeatBtns[i].setOnLongTapListener(new DoubleTapButton.OnLongTapListener() {
				@Override
				public void onLongTap(View v) {
					// A long tap clears the cue's position and loop flag, restores the plain
					// marker image, recomputes the loop and hides the marker.
					int tag = (int) v.getTag();
					mRepeatPos[tag] = -1;
					mLoopFlg[tag] = false;

					//リピートポイント更新
					mRepeatPointMarker[tag].setImageResource(MARKER_RES_IDS[tag][0]);
					updateLoopSetting();
					updateRepeatPointView(tag, false);
				}
			});

			linearLayout.addView(mRepeatBtns[i]);
		}

        return linearLayout;
	}

	/**
	 * 再生制御コントロールを作成する
	 * @param context
	 * @return
	 */
	private View createPlayControls(Context context) {

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setWeightSum(4);
		linearLayout.setLayoutParams(layoutParams);

		//ボタン共通のレイアウト
		LayoutParams btnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLayoutParams.weight = 1.0f;
		// Four square buttons of a quarter of the window width less 30 px, e.g. 1080 / 4 - 30 =
		// 240 px.
		btnLayoutParams.width = mWindowSize.x / 4 - 30;
		btnLayoutParams.height = mWindowSize.x / 4 - 30;
		btnLayoutParams.setMargins(15, 20, 15, 20);

		//REW ボタン
		mRewButton = new Button(context);
		mRewButton.setLayoutParams(btnLayoutParams);
		mRewButton.setBackgroundResource(R.drawable.selector_rew);
		// Returning true consumes every event, so the pressed state is set by hand for the
		// selector image.
		mRewButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					break;
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					Rewind(REW_FFW_MSEC_ONE_PUSH);
					break;
				case MotionEvent.ACTION_MOVE:
					Rewind(REW_FFW_MSEC_LONG_PUSH);
					break;
				}
				return true;
			}
		});
		linearLayout.addView(mRewButton);

		//Stop ボタン
		mStopButton = new Button(context);
		mStopButton.setLayoutParams(btnLayoutParams);
		mStopButton.setBackgroundResource(R.drawable.selector_stop);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Stop();
			}
		});
		linearLayout.addView(mStopButton);

		//Play ボタン
		mPlayButton = new Button(context);
		mPlayButton.setLayoutParams(btnLayoutParams);
		mPlayButton.setBackgroundResource(R.drawable.button_play_pause_off);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one button toggles: it pauses while playing and plays otherwise.
				if (mediaPlayer.isPlaying()) {
					Pause();
				} else {
					Play();
				}
			}
		});
		linearLayout.addView(mPlayButton);

		//FF ボタン
		mFFButton = new Button(context);
		mFFButton.setLayoutParams(btnLayoutParams);
		mFFButton.setBackgroundResource(R.drawable.selector_ffw);
		mFFButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					break;
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					FastForward(REW_FFW_MSEC_ONE_PUSH);
					break;
				case MotionEvent.ACTION_MOVE:
					FastForward(REW_FFW_MSEC_LONG_PUSH);
					break;
				}
				return true;
			}
		});
		linearLayout.addView(mFFButton);

		linearLayout.requestLayout();
		return linearLayout;
    }

	/**
	 * Flags are read in cue index order, not time order: the first flagged cue gives mLoopStart
	 * and the second gives mLoopEnd. The loop turns on only with exactly two flags; with none or
	 * one, both bounds stay -1.
	 */
	private void updateLoopSetting() {
		int loopSetCount = 0;
		mLoopStart = -1;
		mLoopEnd = -1;
		mIsLoopOn = false;
		//リピートポイントを設定する
		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			if(mLoopFlg[i]) {
				if (loopSetCount == 0) {
					mLoopStart = mRepeatPos[i];
				} else if (loopSetCount == 1) {
					mLoopEnd = mRepeatPos[i];
				} else {
					assert(false);
				}
				loopSetCount++;
			}
		}
		//２つ設定されていたら、ループフラグON
		if (loopSetCount == 2) {
			mIsLoopOn = true;
		}
	}

	/**
	 * enableを設定する
	 */
	public void setEnabled(boolean isEnable) {
		// Only the cue and transport buttons change here; the seek bar keeps the enabled state
		// that setFilePath set.
		for (int i = 0; i < REPEAT_POS_CNT; ++i)
			mRepeatBtns[i].setEnabled(isEnable);
		mRewButton.setEnabled(isEnable);
		mStopButton.setEnabled(isEnable);
		mPlayButton.setEnabled(isEnable);
		mFFButton.setEnabled(isEnable);
	}

	/**
	 * パラメータをクリアする
	 */
	public void clearParams() {
		// The positions, the loop and the saved play position are cleared. Call updateViews to
		// refresh the markers and buttons.
		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			mRepeatPos[i] = -1;
			mLoopFlg[i] = false;
			mRepeatPointMarker[i].setImageResource(MARKER_RES_IDS[i][0]);
		}
		updateLoopSetting();
		mCurPos = 0;
	}

	/**
	 * viewを更新する
	 */
	public void updateViews() {
		// Markers are placed first, then each button shows STATE_ON1 for a set cue or STATE_OFF
		// for an unset one.
		updateAllRepeatPointViews();

		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			if (mRepeatPos[i] >= 0) {
				mRepeatBtns[i].setState(DoubleTapButton.STATE_ON1);
			} else {
				mRepeatBtns[i].setState(DoubleTapButton.STATE_OFF);
			}
		}
	}

	private void updateAllRepeatPointViews() {
		//リピートポイントを設定する
		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			if(mRepeatPos[i] >= 0) {
				updateRepeatPointView(i, true);
			} else {
				updateRepeatPointView(i, false);
			}
		}
	}

	private void updateRepeatPointView(int index, boolean isVisible) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (isVisible) {
			//位置を指定する
			int seekBarWidth = mCurPosSeekBar.getWidth() - (mCurPosSeekBar.getThumbOffset() * 2);
			int totalTime = mediaPlayer.getDuration();
			float rate = (float)mRepeatPos[index] / (float)totalTime;
			int margin = mCurPosSeekBar.getThumbOffset() + (int)(seekBarWidth * rate);
			int markerWidth = mRepeatPointMarker[index].getWidth();
			margin = margin - (markerWidth / 2);
			layoutParams.setMargins(margin, 0, 0, 0);
			mRepeatPointMarker[index].setLayoutParams(layoutParams);
			mRepeatPointMarker[index].setVisibility(View.VISIBLE);
		} else {
			layoutParams.setMargins(0, 0, 0, 0);
			mRepeatPointMarker[index].setLayoutParams(layoutParams);
			mRepeatPointMarker[index].setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 音楽が再生中かどうか
	 *
	 * @return
	 */
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	/**
	 * ファイルパスを設定する
	 *
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		// reset returns the player to its idle state so a new file can be loaded. The descriptor
		// is handed over and the stream is closed once setDataSource returns, and prepare runs
		// synchronously. On any exception, only the stack trace is printed and the seek bar and
		// total label keep their old values.
		try {
			mFileInStream = new FileInputStream(filePath);
			mediaPlayer.reset();
			mediaPlayer.setDataSource(mFileInStream.getFD());
			mFileInStream.close();

			mediaPlayer.prepare();
			mCurPosSeekBar.setMax(mediaPlayer.getDuration());
			mCurPosSeekBar.setEnabled(true);
			mTotalTime.setText(getTimeFormatString(mediaPlayer.getDuration()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 再生
	 */
	public void Play() {
		if (mediaPlayer != null) {
			if (mPlayListener != null)
				mPlayListener.onPlay();

			// Playback resumes from mCurPos, which Pause, Stop, REW / FF, the cue buttons and the
			// seek bar keep up to date.
			mediaPlayer.seekTo(mCurPos);
			mediaPlayer.start();

			// The poll starts with no delay and repeats every 500 ms on the executor thread, which
			// only posts updatePosRun to the handler.
			future = executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					mHandler.post(updatePosRun);
				}
			}, 0, 500, TimeUnit.MILLISECONDS);

			mPlayButton.setBackgroundResource(R.drawable.button_play_pause_on);
		}
	}

	/**
	 * 一時停止
	 */
	public void Pause() {
		if (mediaPlayer != null) {
			if (mPausedListener != null)
				mPausedListener.onPaused();

			// The position is read after pausing, so Play resumes from where playback actually
			// stopped.
			mediaPlayer.pause();
			mCurPos = mediaPlayer.getCurrentPosition();
			mPlayButton.setBackgroundResource(R.drawable.button_play_pause_off);

			if (future != null)
				future.cancel(true);
		}
	}

	/**
	 * 停止
	 */
	public void Stop() {
		if (mediaPlayer != null) {
			if (mStoppedListener != null)
				mStoppedListener.onStopped();

			// Pausing and seeking to 0, rather than MediaPlayer.stop, keeps the player prepared so
			// Play can start again without another prepare.
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			mCurPos = 0;
			mCurPosSeekBar.setProgress(0);
			mCurTime.setText(getTimeFormatString(0));
			mPlayButton.setBackgroundResource(R.drawable.button_play_pause_off);

			if (future != null)
				future.cancel(true);
		}
	}

	/**
	 * 逆方向にシークする
	 */
	public void Rewind(int duration) {
		if (mediaPlayer != null) {
			int curPos = mediaPlayer.getCurrentPosition();
			curPos = curPos - duration;
			// Clamps at the start, e.g. 2000 - 3000 gives 0.
			if (curPos < 0) {
				curPos = 0;
			}
			mediaPlayer.seekTo(curPos);
			// The new position is kept so the next Play starts from it.
			mCurPos = curPos;
		}
	}

	/**
	 * 順方向にシークする
	 */
	public void FastForward(int duration) {
		if (mediaPlayer != null) {
			// The target is the current position plus the step, e.g. 61000 + 3000 = 64000, and it
			// is also kept in mCurPos for the next Play.
			int curPos = mediaPlayer.getCurrentPosition();
			curPos = curPos + duration;
			mediaPlayer.seekTo(curPos);
			mCurPos = curPos;
		}
	}

	@SuppressLint("DefaultLocale")
	private String getTimeFormatString(int milliSec) {
		// Seconds are truncated and minutes are not wrapped into hours, e.g. 125999 ms gives
		// "02:05" and 3725000 ms gives "62:05".
		int totalSec = milliSec / 1000;
		int min = totalSec / 60;
		int sec = totalSec % 60;
		return String.format("%02d:%02d", min, sec);
	}

	/**
	 * リピートの設定を保持クラスに渡す
	 *
	 * @param outSmpParams リピートを設定する、SmpSettingParamsの参照
	 */
	public void getRepeatSettings(MainActivity.SmpSettingParams outSmpParams) {
		// The list is cleared and then refilled with all five positions in cue index order, with
		// -1 for unset cues.
		outSmpParams.repeat_points.clear();
		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			outSmpParams.repeat_points.add(mRepeatPos[i]);
		}
	}

	/**
	 * リピートの設定をセットする
	 */
	public void setRepeatSettings(MainActivity.SmpSettingParams inSmpParams) {
		for (int i = 0; i < REPEAT_POS_CNT; ++i) {
			// Reads the first five entries by index, so the list needs at least five; loop flags
			// and button states are not restored here, and only the markers for positions other
			// than -1 are shown.
			mRepeatPos[i] = inSmpParams.repeat_points.get(i);
			updateRepeatPointView(i, mRepeatPos[i] != -1);
		}
	}

	/**
	 * Each setter keeps a single listener, replacing the previous one, and passing null turns the
	 * callback off.
	 */
	public void setOnPlaybackStartListener(OnPlaybackStartListener listener) {
		mPlayListener = listener;
	}

	public void setOnPausedListener(OnPausedListener listener) {
		mPausedListener = listener;
	}

	public void setOnStoppedListener(OnStoppedListener listener) {
		mStoppedListener = listener;
	}

}
