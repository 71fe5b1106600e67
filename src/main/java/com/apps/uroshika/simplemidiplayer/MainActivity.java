/*
 * Plays a MIDI file after rebuilding it with a chosen speed, instrument, transposition and
 * per-track volume. A file arrives either from FileSelectionActivity through onActivityResult or
 * from the launch intent's data in onWindowFocusChanged. openMidiFile reads the bytes, parses them
 * with SMFReader into mSmfData, builds one volume seek bar per track and hands the original path
 * to MediaPlayerView. When playback starts and mIsMidiDataChanged is set, createMidiFile applies
 * the current fields to mSmfData, writes a private temporary file, and the player switches to that
 * file. Named settings are saved, loaded and deleted through SMP_SQLiteHelper, export copies the
 * temporary file, and interstitial ads are tied to the back key and to pause and stop counts.
 */
package com.apps.uroshika.simplemidiplayer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * MIDI 再生アプリ
 */
public class MainActivity extends Activity {

    // 現在のアクティビティ
    static MainActivity globalActivity;

    /// 定数定義

    // Google Play Store URL
    final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.example.simplemidiplayer";
    // 一時サウンドファイル名
    final String tempSoundFile = "playing.mid";
    // AdMob ID
    private final String AdMobInter_UnitID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Both unit IDs are passed unchanged to the ad objects: the interstitial one in onCreate and
     * the banner one in createBannerAd.
     */
    private final String AdMobBanner_UnitID = "ca-app-pub-0000000000000000/1111111111";
    // 画面サイズ
    private Point mWindowSize = new Point();
    // レイアウト
    private LinearLayout mBaseLayout = null;
    // トラック音量コントロール領域
    private LinearLayout mLayoutTrackVol = null;
    // ファイル名エディットボックス
    private EditText mEditFileName = null;
    // 開くボタン
    private Button mButtonOpen = null;
    // 速度表示テキスト
    private TextView mSpeedText = null;
    // 音色変更スピナー
    private Spinner mSpinnerInst = null;
    // 移調量表示テキスト
    private TextView mKeyAdjustText = null;
    // 短音化ボタン
    private Button mFlatButton = null;
    // 半音化ボタン
    private Button mSharpButton = null;
    // メディアプレイヤー
    private MediaPlayerView mMediaPlayer = null;

    // 速度変更シークバー
    private SeekBar mSpeedSeekBar = null;
    // 音量変更シークバーリスト
    private ArrayList<SeekBar> mTrackVolSeekBars = new ArrayList<>();
    // MIDIファイル名
    private String mMidiFileName = "";
    // MIDIデータ
    private byte[] mMidiData = null;
    // MIDIデータ更新フラグ
    private boolean mIsMidiDataChanged = false;
    // SMFリーダーオブジェクト
    private SMFReader mSmfReader = new SMFReader();
    // SMFデータ構造体
    private SMFData mSmfData = null;
    // SMFパラメータ構造体
    private SMF.SMFParam mSmfParam = new SMF.SMFParam();

    // 設定DBヘルパー
    private SMP_SQLiteHelper mSqlHelper = null;
    // 設定ロード時ダイアログ用
    private String mSelectedSettingName = null;
    // 読み込んだ設定を一時保持用
    private SmpSettingParams mLoadedParams = null;

    // リクエストコード
    private static final int REQUEST_FILE_SELECT = 0;
    /**
     * onActivityResult tells the file-picker result (REQUEST_FILE_SELECT) from the
     * export-directory result (this code) by these two values, so they must stay distinct.
     */
    private static final int REQUEST_EXPORT_MIDI = 1;
    // 速度調節オフセット値
    private final int SPEED_VAL_OFFSET = 50;
    // MIDIファイルパス名
    private String mMidiFilePath = "";
    // 再生速度(50%~200%で格納)
    private int mSpeedVal = 100;
    // 音色番号
    private int mInstrument = 0;
    // 移調量
    private int mTranspose = 0;
    // トラック数
    private int mNumTracks = 0;
    // トラック毎の音量
    private int mTrackVols[] = null;

    // 広告インタースティシャル
    private InterstitialAd mInterstitialAd;
    // バナー広告
    private AdView mBannerAdView;
    // 広告表示停止カウンター設定値
    private final int STOP_COUNT_FOR_DISP_AD = 5;
    // 広告表示フラグ
    private boolean mDispAdFlg = true;
    // 広告表示停止カウンター
    private int mStopCount = 0;

    //-----------------------------------
    // override メソッド
    //-----------------------------------

    /**
     * onCreateイベント
     *
     * @param savedInstanceState 前回インスタンス
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The static reference is assigned before anything else so that mVolSeekBarListener, which
        // reaches setVolume through globalActivity, points at this instance; each new creation
        // overwrites it with the newest activity.
        globalActivity = this;

        super.onCreate(savedInstanceState);

        // ウィンドウサイズ取得
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The window size must be known before createControls, because the open button and the
        // flat and sharp buttons size themselves from mWindowSize.x.
        display.getSize(mWindowSize);

        // GUI生成
        createControls();

        // 無効化
        setControlEnable(false);
        // ボタン類を有効化
        mButtonOpen.setEnabled(true);

        // フラグリセット
        mIsMidiDataChanged = false;

        // インタースティシャル広告生成
        mInterstitialAd = new InterstitialAd(this);
        // Only the unit is set here; onStart builds and sends the load request each time the
        // activity becomes visible.
        mInterstitialAd.setAdUnitId(AdMobInter_UnitID);

        // DBヘルパー
        mSqlHelper = new SMP_SQLiteHelper(this);
    }

    /**
     * キーイベント処理
     *
     * @param event キーイベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The headset button toggles play and pause on key-up only, and only when a file path is
        // set. Its key-down also returns true, so neither half of that key reaches the default
        // handling. Every other key falls through to super.
        boolean result = true;

        // イベント取得
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!mMidiFilePath.isEmpty()) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.Pause();
                        } else {
                            mMediaPlayer.Play();
                        }
                    }
                }
                break;
            default:
                // Any key other than the headset button keeps the platform's normal handling and
                // its return value.
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

    /**
     * Override メソッド
     * Window フォーカス変化イベント
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Intent 取得（MIDI ファイルを開く）
        Intent intent = getIntent();
        // The intent's data is a URI when another app asked this activity to open a file. Unlike
        // the picker path in onActivityResult, initialize is not called first, so speed and
        // transpose keep whatever values they had before.
        Uri uri = intent.getData();
        if (uri != null) {
            // The data is cleared so that later focus changes do not open the file again.
            intent.setData(null);
            FileUri fileUri = new FileUri(uri, null);
            // The FileUri gets a null name, so the name shown afterwards comes from whatever
            // FileUri.toString produces for the URI alone.
            openMidiFile(fileUri);
            updateInstList();
            setControlEnable(true);
            updateControls();
        }
    }

    /**
     * Override メソッド
     * Start 処理
     */
    @Override
    protected void onStart() {
        super.onStart();

        AdRequest adRequest = new AdRequest.Builder().build();
        // A fresh interstitial request goes out on every start; showInterstitialAd shows nothing
        // until isLoaded reports true.
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * 初期化処理
     */
    protected void initialize() {
        // The fields are reset, the old song's track bars go and the player stays locked until a
        // song opens. The other controls show the old values until updateControls runs.
        mMidiFilePath = "";
        // initialize is called before opening a picked file and before applying a loaded setting,
        // so both start from 100% speed, instrument 0 and no transpose.
        mSpeedVal = 100;
        mInstrument = 0;
        mTranspose = 0;
        mNumTracks = 0;
        mTrackVols = null;

        mMediaPlayer.clearParams();
        // Zero tracks leaves an empty mTrackVols array and an empty seek-bar list, so the enable
        // and save loops that walk the bars do nothing until a file is opened.
        createTrackControls(0);
        mMediaPlayer.setEnabled(false);
    }

    /**
     * Override メソッド
     * Destroy 処理
     */
    @Override
    protected void onDestroy() {

        // The player is torn down before the superclass finishes destroying the activity.
        mMediaPlayer.Destroy();

        super.onDestroy();
    }

    //-----------------------------------
    // Option Menu
    //-----------------------------------

    /**
     * オプションメニュー生成イベント処理
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * オプションメニュアイテムクリックイベント処理
     *
     * @param item
     *          選択されたアイテム
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the five known menu ids report true; any other id returns false so the framework
        // may handle it.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_save_setting:
                saveSetting();
                result = true;
                break;

            case R.id.action_load_setting:
                loadSetting();
                result = true;
                break;

            case R.id.action_delete_setting:
                deleteSetting();
                result = true;
                break;

            case R.id.action_export_midi:
                exportMidiFile();
                result = true;
                break;

            // 友達にも教えてあげてね！
            case R.id.action_tell_your_friend:
                // The store link in GOOGLE_PLAY_URL is offered as plain text to whatever app the
                // user picks for ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, GOOGLE_PLAY_URL);
                startActivity(intent);
                result = true;
                break;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキー押下時はインタースティシャル広告を表示し、表示できたら処理を止める
        if (keyCode == KeyEvent.KEYCODE_BACK && mDispAdFlg) {
            // mDispAdFlg is cleared when an ad shows and when playback starts, and set again on
            // stop. Back therefore shows an ad at most once until the next stop, and if no ad is
            // loaded yet the key proceeds as usual.
            if (showInterstitialAd()) {
                return true;
            }
        }
        // Reached when the key is not back, the flag is off, or no ad could be shown.
        return super.onKeyDown(keyCode, event);
    }

    /**
     *  ホームボタン処理
     */
    @Override
    protected void onUserLeaveHint() {

        // Leaving the app while music plays posts a notification whose tap relaunches this
        // activity through a launcher-style intent. Nothing is posted when the player is paused or
        // stopped.
        if (mMediaPlayer.isPlaying()) {
            // 強制起動用のIntentを作成
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(getApplicationContext().getPackageName(), MainActivity.class.getName());
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // notification always carries the intent built just now.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // 作成したIntentをNotificationBarに登録する
            String message = "SMP is playing " + '"' + mMidiFileName + '"';
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            Notification notification = notificationBuilder
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle("SimpleMidiPlayer")
                    .setContentText("now playing ...")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(message)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notification id 0 is reused each time, so a later leave replaces the earlier
            // notification instead of adding another; setAutoCancel removes it once tapped.
            notificationManager.notify(0, notification);
        }
    }

    //-----------------------------------
    // Others
    //-----------------------------------

   /**
    * インタースティシャル表示
    */
    private boolean showInterstitialAd() {
        // Returns true only when a loaded ad was actually shown, and in that case also turns off
        // the back-key ad until the next stop.
        boolean result = false;
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mDispAdFlg = false;
            result = true;
        }
        return result;
    }

    /**
     * GUI生成
     */
    @SuppressLint("DefaultLocale")
    private void createControls() {
        // base layout
        mBaseLayout = new LinearLayout(this);
        mBaseLayout.setLayoutParams(
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mBaseLayout.setOrientation(LinearLayout.VERTICAL);
        mBaseLayout.setBackgroundResource(R.drawable.back_ground);
        mBaseLayout.setPadding(20, 20, 20, 20);

        // コントロール表示領域をスクロールに対応させるため、huge control layout用にスクロールビュー用意
        ScrollView scrlView = new ScrollView(this);
        LinearLayout.LayoutParams scrlViewLP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrlViewLP.weight = 1;
        scrlView.setLayoutParams(scrlViewLP);
        mBaseLayout.addView(scrlView);

        LinearLayout layoutInScrlView = new LinearLayout(this);
        layoutInScrlView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutInScrlView.setOrientation(LinearLayout.VERTICAL);
        scrlView.addView(layoutInScrlView);

        // ファイル名コントロール
        View fileNameController = createFileNameControl();
        // The order of the addView calls below is the top-to-bottom order on screen: file name,
        // speed, instrument, transposition, player, track volumes.
        layoutInScrlView.addView(fileNameController);

        // 再生速度コントロール作成
        View speedController = createSpeedControl();
        layoutInScrlView.addView(speedController);

        // 楽器選択コントロール作成
        View selectInstController = createInstrumentsControl();
        layoutInScrlView.addView(selectInstController);

        // キー調整コントロール作成
        View keyAdjustController = createKeyAdjustControl();
        layoutInScrlView.addView(keyAdjustController);

        // メディアプレイヤー生成
        View mediaPlayer = createMediaPlayer();
        layoutInScrlView.addView(mediaPlayer);

        // トラック音量コントロール作成
        View trackVolArea = createTrackVolArea();
        layoutInScrlView.addView(trackVolArea);

        // AdMob バナー生成
        View bannerAd = createBannerAd();
        // The banner goes into the base layout, not the scroll view, so it never scrolls away with
        // the controls.
        mBaseLayout.addView(bannerAd);

        // ベースレイアウトに登録
        setContentView(mBaseLayout);
    }

    /**
     * ファイル名テキスト＆開くボタン生成
     */
    private View createFileNameControl(){
        // 横並びレイアウト生成
        LinearLayout fileNameArea = new LinearLayout(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        fileNameArea.setLayoutParams(layoutParams);
        fileNameArea.setOrientation(LinearLayout.HORIZONTAL);

        // ファイル名 ラベル
        TextView tv = new TextView(this);
        tv.setText("FileName : ");
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);  // 文字色(白)
        LinearLayout.LayoutParams labelParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(labelParams);
        fileNameArea.addView(tv);

        // ファイル名編集ボックス生成
        mEditFileName = new EditText(this);
        LinearLayout.LayoutParams editParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        editParams.weight = 1;
        mEditFileName.setLayoutParams(editParams);
        // The edit box cannot take focus by touch, so it only displays the open file's name. The
        // instrument spinner also treats its non-empty text as the sign that a file is open.
        mEditFileName.setFocusableInTouchMode(false);
        mEditFileName.setTextColor(Color.WHITE);  // 文字色(白)
        fileNameArea.addView(mEditFileName);

        // 開くボタン生成
        mButtonOpen = new Button(this);
        mButtonOpen.setBackgroundResource(R.drawable.button_open);
        LinearLayout.LayoutParams buttonParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Example: on a 1080-pixel-wide window the open button is 1080 / 5 = 216 pixels wide and
        // (int)(216 * 0.7) = 151 pixels high.
        buttonParams.width = mWindowSize.x / 5;
        buttonParams.height = (int)(buttonParams.width * 0.7);
        mButtonOpen.setLayoutParams(buttonParams);
        // 「開く」ボタンクリックイベント
        mButtonOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseMidiFile();
            }
        });
        fileNameArea.addView(mButtonOpen);

        return fileNameArea;
    }

    /**
     * 楽器選択インターフェース生成
     */
    private View createInstrumentsControl() {
        // 横並びレイアウト生成
        LinearLayout instrumentsAreaLayout = new LinearLayout(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        instrumentsAreaLayout.setLayoutParams(layoutParams);
        instrumentsAreaLayout.setOrientation(LinearLayout.HORIZONTAL);
        instrumentsAreaLayout.setPadding(0, 10, 0, 10);

        // 楽器に関するラベル生成
        TextView instrumentsLabel = new TextView(this);
        instrumentsLabel.setTextSize(18);
        instrumentsLabel.setText("Instrument : ");
        instrumentsLabel.setTextColor(Color.WHITE);  // 文字色(白)
        LinearLayout.LayoutParams textParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        instrumentsLabel.setLayoutParams(textParams);
        instrumentsAreaLayout.addView(instrumentsLabel);

        mSpinnerInst = new Spinner(this);
        mSpinnerInst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Selections made before any file name is shown are ignored. Otherwise the
                // selected view, child 0 of the spinner, is recoloured white, and the name is
                // mapped back to a number that createMidiFile reads the next time it builds the
                // temporary file.
                if (!mEditFileName.getText().toString().isEmpty()) {
                    Spinner spinner = (Spinner) adapterView;
                    ((TextView) spinner.getChildAt(0)).setTextColor(Color.WHITE);
                    String strInst = (String) spinner.getSelectedItem();
                    mInstrument = SMF.InstrumentsNameToNum(strInst);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LinearLayout.LayoutParams spinnerParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        spinnerParams.weight = 1;
        mSpinnerInst.setLayoutParams(spinnerParams);
        instrumentsAreaLayout.addView(mSpinnerInst);

        return instrumentsAreaLayout;
    }

    /**
     * 速度調整インターフェース生成
     */
    private View createSpeedControl() {
        // 横並びレイアウト生成
        LinearLayout speedAreaLayout = new LinearLayout(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        speedAreaLayout.setLayoutParams(layoutParams);
        speedAreaLayout.setOrientation(LinearLayout.HORIZONTAL);
        speedAreaLayout.setPadding(0, 10, 0, 10);

        // 設定中の速度値を表す
        TextView speedLabel = new TextView(this);
        speedLabel.setTextSize(18);
        speedLabel.setText("PlaySpeed : ");
        speedLabel.setTextColor(Color.WHITE);  // 文字色(白)
        LinearLayout.LayoutParams textParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        speedLabel.setLayoutParams(textParams);
        speedAreaLayout.addView(speedLabel);

        mSpeedText = new TextView(this);
        mSpeedText.setTextSize(18);
        mSpeedText.setText("x1.0");
        mSpeedText.setTextColor(Color.WHITE);  // 文字色(白)
        LinearLayout.LayoutParams spTextParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mSpeedText.setLayoutParams(spTextParams);
        speedAreaLayout.addView(mSpeedText);

        // 速度設定シークバーを生成
        mSpeedSeekBar = new SeekBar(this);
        // Progress runs 0 to 150 and SPEED_VAL_OFFSET adds 50, giving 50 to 200 percent. Example:
        // progress 25 gives mSpeedVal 75, shown as x0.8; progress 50 gives 100, shown as x1.0;
        // progress 150 gives x2.0.
        mSpeedSeekBar.setMax(150); // 0=50%, 150=200%
        mSpeedSeekBar.setProgress(50);
        mSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // 速度値（50%～200%）に換算して格納
                mSpeedVal = progress + SPEED_VAL_OFFSET;
                // テキストビューに速度倍率表示
                float val = (float) mSpeedVal / 100;
                // String.format uses the default locale here, which is why the lint warning is
                // suppressed on createControls; the decimal separator therefore follows the device
                // setting.
                String str = String.format("x%.1f", val);
                mSpeedText.setText(str);

                // MIDIデータ更新フラグ(true)
                mIsMidiDataChanged = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams seekBarParams
                = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        seekBarParams.weight = 1;
        mSpeedSeekBar.setLayoutParams(seekBarParams);
        speedAreaLayout.addView(mSpeedSeekBar);

        return speedAreaLayout;
    }

    /**
     * 移調インターフェース生成
     */
    private View createKeyAdjustControl() {
        // 横並びレイアウト生成
        LinearLayout keyAreaLayout = new LinearLayout(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        keyAreaLayout.setLayoutParams(layoutParams);
        keyAreaLayout.setOrientation(LinearLayout.HORIZONTAL);
        keyAreaLayout.setPadding(0, 10, 0, 10);

        // keyAdjust に関するラベル生成
        ActionBar.LayoutParams labelLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        TextView keyAdjustLabel = new TextView(this);
        keyAdjustLabel.setTextSize(18);
        keyAdjustLabel.setText("Transposition : ");
        keyAdjustLabel.setTextColor(Color.WHITE);  // 文字色(白)
        keyAdjustLabel.setLayoutParams(labelLayoutParams);
        keyAreaLayout.addView(keyAdjustLabel);

        // 短音化ボタンを生成
        ActionBar.LayoutParams btnLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Example: on a 1080-pixel-wide window each transposition button is 1080 / 7 = 154 pixels
        // wide and (int)(154 * 0.7) = 107 pixels high.
        btnLayoutParams.width = mWindowSize.x / 7;  // 大体1/7画面幅（今のところ手動調整)
        btnLayoutParams.height = (int) (btnLayoutParams.width * 0.7);
        mFlatButton = new Button(this);
        mFlatButton.setTextSize(18);
        mFlatButton.setBackgroundResource(R.drawable.button_flat);
        mFlatButton.setLayoutParams(btnLayoutParams);
        mFlatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Transposition is kept within -6 to +6; a press beyond the limit changes nothing.
                // The new value is only shown here and is read by createMidiFile when it next
                // builds the file.
                if (mTranspose > -6) {
                    mTranspose -= 1;
                    // 表示を更新
                    updateKeyAdjustText();
                }
            }
        });
        keyAreaLayout.addView(mFlatButton);

        // KeyAjust値を編集するには、現在のKey調整値を文字列表示するテキストボックスが必要
        mKeyAdjustText = new TextView(this);
        mKeyAdjustText.setTextSize(22);
        // The text is the plus-minus sign followed by 0, the same string updateKeyAdjustText
        // writes for a zero value.
        mKeyAdjustText.setText("\u00B10");
        mKeyAdjustText.setTextColor(Color.WHITE);  // 文字色(白)
        // A fixed width keeps the flat and sharp buttons from shifting when the shown value grows
        // from one character to two.
        mKeyAdjustText.setWidth(100);
        ActionBar.LayoutParams keyTextLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mKeyAdjustText.setGravity(Gravity.CENTER);
        mKeyAdjustText.setLayoutParams(keyTextLayoutParams);
        keyAreaLayout.addView(mKeyAdjustText);

        // 半音化コントロールを生成
        mSharpButton = new Button(this);
        mSharpButton.setTextSize(18);
        mSharpButton.setBackgroundResource(R.drawable.button_sharp);
        // The sharp button reuses the flat button's LayoutParams object, so both always share the
        // same size.
        mSharpButton.setLayoutParams(btnLayoutParams);
        mSharpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTranspose < 6) {
                    mTranspose += 1;
                    // 表示を更新
                    updateKeyAdjustText();
                }
            }
        });
        keyAreaLayout.addView(mSharpButton);

        return keyAreaLayout;
    }

    /**
     * メディアプレイヤー生成
     */
    private View createMediaPlayer() {
        // プレイヤー生成
        mMediaPlayer = new MediaPlayerView(this);

        // 初期状態は必ず無効化する（ファイルが読み込まれていないので）
        mMediaPlayer.setEnabled(false);

        // 再生開始イベント
        mMediaPlayer.setOnPlaybackStartListener(new MediaPlayerView.OnPlaybackStartListener() {
            @Override
            public void onPlay() {
                // Starting playback turns off the back-key ad. When speed, volume or a new file
                // has marked the data as changed, the temporary file is rebuilt from the current
                // fields and the player is pointed at it before the controls are locked.
                mDispAdFlg = false;
                if (mIsMidiDataChanged) {
                    // MIDIデータ作成
                    createMidiFile();
                    // 一時MIDIファイルの読み込み
                    mMediaPlayer.setFilePath(getFilesDir() + "/" + tempSoundFile);
                    // コントロールの無効化(再生中は変更不可）
                    setControlEnable(false);
                }
            }
        });

        // 一時停止イベント
        mMediaPlayer.setOnPausedListener(new MediaPlayerView.OnPausedListener() {
            @Override
            public void onPaused() {
                // コントロール有効化
                setControlEnable(true);
                // Pauses and stops share one counter. Every fifth event in total tries to show an
                // ad, for example pause, pause, stop, pause, stop, and the counter is reset to 0
                // whether or not an ad was loaded.
                mStopCount++;
                if (mStopCount == STOP_COUNT_FOR_DISP_AD) {
                    showInterstitialAd();
                    mStopCount = 0;
                }
           }
        });

        // 停止イベント
        mMediaPlayer.setOnStoppedListener(new MediaPlayerView.OnStoppedListener() {
            @Override
            public void onStopped() {
                // コントロール有効化
                setControlEnable(true);
                // A stop re-arms the back-key ad that playback or an earlier ad had turned off.
                mDispAdFlg = true;
                mStopCount++;
                if (mStopCount == STOP_COUNT_FOR_DISP_AD) {
                    showInterstitialAd();
                    mStopCount = 0;
                }
            }
        });


        return mMediaPlayer;
    }

    /**
     * Only the empty vertical container is built here; createTrackControls fills it with one row
     * per track once a file is opened.
     */
    private View createTrackVolArea() {
        mLayoutTrackVol = new LinearLayout(this);
        mLayoutTrackVol.setOrientation(LinearLayout.VERTICAL);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        mLayoutTrackVol.setLayoutParams(lp);
        mLayoutTrackVol.setPadding(5, 5, 5, 20);
        return mLayoutTrackVol;
    }

    /**
     * トラック音量制御コントロール生成
     */
    private void createTrackControls(int num_tracks) {

        // Old rows, old bars and the old volume array are all replaced, so mTrackVols,
        // mTrackVolSeekBars and the rows always agree in length with num_tracks.
        mLayoutTrackVol.removeAllViews();
        mTrackVolSeekBars.clear();
        mNumTracks = num_tracks;
        mTrackVols = new int[num_tracks];
        for (int i = 0; i < num_tracks; i++) {
            // SeekBar + Track ラベルを作成
            LinearLayout trackLayout = new LinearLayout(this);
            trackLayout.setOrientation(LinearLayout.VERTICAL);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            trackLayout.setLayoutParams(lp);

            // ラベル作成
            TextView tv = new TextView(this);
            // Each label and bar carries its track index as a tag; setVolume parses the bar's tag
            // back into an index into mTrackVols.
            tv.setTag(i);
            tv.setTextSize(18);
            tv.setText("Track" + i + " Volume:" );
            tv.setTextColor(Color.WHITE);  // 文字色(白)
            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(tvParams);
            trackLayout.addView(tv);

            // TrackVolシークバーを生成
            SeekBar seekBar = new SeekBar(this);
            seekBar.setTag(i);  // トラック番号をタグとして持つ
            seekBar.setMax(150); // 0% ～ 150%
            seekBar.setProgress(100); // 初期値100%(音量そのまま)
            // SeekBarのサイズ指定
            LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The width follows the base layout's current width minus 20 pixels, read at the
            // moment the rows are built.
            sbParams.width = mBaseLayout.getWidth() - 20; // 画面幅に収める
            seekBar.setLayoutParams(sbParams);
            // シークバー値変化イベント登録
            seekBar.setOnSeekBarChangeListener(mVolSeekBarListener);
            // setProgress(100) ran before the listener was attached, so it did not report the
            // change; this call stores the starting 100% in mTrackVols directly and marks the data
            // as changed.
            setVolume(seekBar.getTag().toString(), seekBar.getProgress());
            mTrackVolSeekBars.add(seekBar);
            trackLayout.addView(seekBar);
            mLayoutTrackVol.addView(trackLayout);
        }
        // A new layout pass is requested so the rows just added are measured and drawn.
        mBaseLayout.requestLayout();
    }

    /**
     * AdMob バナー生成
     */
    private View createBannerAd() {
        // The banner is created and sent one load request when the controls are built; no later
        // reload is made here.
        mBannerAdView = new AdView(this);
        mBannerAdView.setAdUnitId(AdMobBanner_UnitID);
        mBannerAdView.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerAdView.loadAd(adRequest);
        return mBannerAdView;
    }

    /**
     * 楽器リスト更新（リストを更新後、変更した分の選択状態も適応する）
     */
    private void updateInstList() {
        // ファイルで使用している楽器リスト更新
        int[] instNums = {0, 4, 16, 19, 41, 52, 53, 54, 57, 71, 85, 94};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        int index = 0;  // 選択中インデックス保持用
        // 楽器リストにmInstrumentが含まれるか調べる
        boolean exist = false;
        int i = 0;
        for(i = 0; i < instNums.length; i++) {
            if (instNums[i] == mInstrument) {
                exist = true;
                index = i;
                break;
            }
        }
        // mInstrumentがリストに含まれていない場合、リスト先頭に付加する
        if (!exist) {
            // Adding this name first is what keeps index 0 pointing at the current instrument;
            // when the instrument was found, nothing is prepended, so its position in instNums is
            // also its position in the adapter.
            adapter.add(SMF.Instruments[mInstrument]);
        }
        // 楽器リストを追加
        for (i = 0; i < instNums.length; i++) {
            adapter.add(SMF.Instruments[instNums[i]]);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Setting a new adapter and selection lets the spinner listener map the chosen name back
        // into mInstrument, which gives the same number it started from.
        mSpinnerInst.setAdapter(adapter);
        // 選択状態も設定
        mSpinnerInst.setSelection(index);
    }

    /**
     *  各コントロールを更新
     */
    private void updateControls() {
        // 速度コントロールを更新
        updateSpeedControls();

        // 楽器選択リストを更新
        updateInstList();

        // キー調整コントロールを更新
        updateKeyAdjustText();

        // MediaPlayerViewを更新
        mMediaPlayer.updateViews();
    }

    //---------------------
    // Intial Settings
    //---------------------

    /**
     * 再生速度コントロールを更新
     */
    private void updateSpeedControls() {
        // 速度設定シークバーへ速度値セット
        mSpeedSeekBar.setProgress(mSpeedVal - SPEED_VAL_OFFSET);
        // テキストビューに速度倍率表示
        float val = (float) mSpeedVal / 100;
        String str = String.format("x%.1f", val);
        mSpeedText.setText(str);
    }

    /**
     * キー調整値（移調量）表示更新
     */
    private void updateKeyAdjustText() {
        // Example: 0 shows the plus-minus sign and 0, 3 shows "+3", and -2 shows "-2", because
        // only positive values need the sign added.
        if (mTranspose == 0) {
            mKeyAdjustText.setText("±0");
        } else if (mTranspose > 0) {
            mKeyAdjustText.setText("+" + mTranspose);
        } else {
            mKeyAdjustText.setText(String.valueOf(mTranspose));
        }
    }

    /**
     * MIDIファイル選択
     */
    private void chooseMidiFile()
    {
        // The last browsed directory is null until a browse-mode result has stored one. The
        // extension list and the request code go to FileSelectionActivity, and the answer arrives
        // in onActivityResult.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        String lastBrowsedDirectory = sp.getString("lastBrowsedDirectory", null);

        // ファイル選択開始
        Intent intent = new Intent(this, FileSelectionActivity.class);
        intent.putExtra("mode", FileSelectionActivity.FILE_SELECT_MODE);
        intent.putExtra("initialdir", lastBrowsedDirectory);
        intent.putExtra("ext", "mid; midi; MID; MIDI");
        startActivityForResult(intent, REQUEST_FILE_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bundle extras;

        // A picked file resets all parameters through initialize, opens the file, then enables the
        // controls and pushes the reset values to them.
        if(requestCode == REQUEST_FILE_SELECT) {
            if (RESULT_OK == resultCode) {

                // 選択されたファイル情報取得
                extras = data.getExtras();
                if (extras != null) {
                    File file = (File) extras.getSerializable("file");
                    int mode = extras.getInt("mode");

                    // Only browse mode records the parent directory, which chooseMidiFile passes on
                    // the next browse.
                    if(FileSelectionFragment.FILE_BROWSING == mode)
                    {
                        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("lastBrowsedDirectory", file.getParent());
                        editor.commit();
                    }

                    // MIDIファイルを開く
                    initialize();
                    Uri uri = Uri.parse("file://" + file.getAbsolutePath());
                    FileUri fileuri = new FileUri(uri, uri.getLastPathSegment());
                    openMidiFile(fileuri);
                    // 選択しているデータを元に各コントロールを更新
                    updateInstList();
                    setControlEnable(true);
                    updateControls();
                }
            }
        }
        else if(REQUEST_EXPORT_MIDI == requestCode) {
            if (RESULT_OK == resultCode) {
                //　出力ファイルを選択
                extras = data.getExtras();
                if (extras != null) {
                    // The file exported is whatever createMidiFile last wrote into app storage.
                    // getFileStreamPath resolves the same name that openFileOutput wrote, and if
                    // no such file exists copyFile catches the error and returns false.
                    File dstFile = (File)extras.getSerializable("output_file");
                    File srcFile = getFileStreamPath(tempSoundFile);
                    // ファイルコピー
                    copyFile(srcFile, dstFile);
                }
            }
        }
    }

    /**
     * MIDIファイルオープン
     *
     * @param file  MIDIファイルUDI
     */
    public void openMidiFile(FileUri file) {

        try {
            // MIDIファイルを開く
            mMidiData = file.getData(this);
            // Null data, data of 6 bytes or fewer, or data without a MIDI header per
            // SMF.hasMidiHeader only shows an error; none of the activity's fields are changed in
            // that branch.
            if (mMidiData == null || mMidiData.length <= 6 || !SMF.hasMidiHeader(mMidiData)) {
                FileSelectionActivity.showErrorDialog("Error: Unable to open song: " + file.toString(), this);
            } else {
                // mMidiFilePath is set only in this success branch, and other code treats an empty
                // path as "no song open": the headset key, saveSetting and setSettingParams all
                // check it.
                mMidiFilePath = file.getUri().getPath();
                // MIDIファイル名保持
                mMidiFileName = file.toString();
                // ファイル名表示用エディットボックスに表示
                mEditFileName.setText(mMidiFileName);
                // タイトル表示変更
                setTitle(mMidiFileName);
                // MIDIファイルを読み込み、SMFDataを生成
                mSmfData = mSmfReader.readSMF(mMidiData);
                // SMFDataから楽器選択情報を取得する
                mInstrument = mSmfData.getTrack(0).getInstrument();
                // トラックコントロールを可変用意
                createTrackControls(mSmfData.getNumTracks());
                // MIDIデータ更新(teue)
                mIsMidiDataChanged = true;
                // メディアプレイヤーを有効化＆読み込み
                mMediaPlayer.setFilePath(mMidiFilePath);
                // The player first gets the original file, while mIsMidiDataChanged is set so that
                // the first play builds and switches to the temporary file.
                mMediaPlayer.setEnabled(true);
            }
        } catch (Exception e) {
            // The file did not open, so no file is open now.
            mMidiFilePath = "";
            new AlertDialog.Builder(this)
                    .setTitle("Error!!")
                    .setMessage("This MIDI file is unsupported.")
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    //---------------------------
    // シークバー変更イベント
    //---------------------------

    public SeekBar.OnSeekBarChangeListener mVolSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
            // The listener is a field initialised with the instance, but it reaches setVolume
            // through the static globalActivity, which onCreate sets to the newest instance.
            globalActivity.setVolume(seekBar.getTag().toString(), progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    //---------------------------
    // MediaPlayerViewの制御
    //---------------------------

    /**
     * トラック音量変更イベント
     *
     * @param seekBarTag  シークバーのタグ（トラック番号）
     * @param volume      音量
     */
    private void setVolume(String seekBarTag, int volume) {
        // The tag is the track index set in createTrackControls, so it is always within
        // mTrackVols, which was allocated with the same track count as the bars.
        int trackNo = Integer.parseInt(seekBarTag);
        mTrackVols[trackNo] = volume;
        // MIDIデータ更新フラグ(true)
        mIsMidiDataChanged = true;
    }

    /**
     * MIDIファイル生成
     *
     */
    private void createMidiFile() {
        // Every track gets the same instrument, the transposition and the per-track volumes. The
        // tempo comes from SMF.SMFParam.convertSpeedParam using the parsed tempo and the speed
        // percent. mSmfData itself is not reassigned here, so each build starts again from the
        // parsed file.
        SMFWriter smfWriter = new SMFWriter();

        // 楽器リスト
        mSmfParam.instruments = new int[mNumTracks];
        for (int i = 0; i < mNumTracks; i++) {
            mSmfParam.instruments[i] = mInstrument;
        }

        // 短調・半音化値
        mSmfParam.keyAdjust = mTranspose;

        // テンポ(速度変更）
        mSmfParam.tempo = SMF.SMFParam.convertSpeedParam(mSmfData.getTimeSignature().getTempo(), mSpeedVal);

        // トラック音量
        mSmfParam.trackVols = new int[mNumTracks];
        for (int i = 0; i < mNumTracks; i++) {
            // The volumes are copied into mSmfParam's own fresh array rather than shared with
            // mTrackVols.
            mSmfParam.trackVols[i] = mTrackVols[i];
        }

        // パラメータをもとにSMFデータ更新
        SMFData tempData = mSmfData.applyParameter(mSmfParam);

        // 保存処理(コンテクストのストレージに保存）
        try {
            // openFileOutput with MODE_PRIVATE replaces any earlier temporary file of the same
            // name in the app's private storage. If the file cannot be opened, only a stack trace
            // is printed and the previous temporary file, if any, stays in place.
            FileOutputStream destFile = this.openFileOutput(tempSoundFile, MODE_PRIVATE); // ファイルに書き込み
            // ファイル作成
            smfWriter.writeToFile(destFile, tempData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    //----------------------------
    // 各コントロールの開始・停止
    //----------------------------

    /**
     * パラメータコントロール有効化・無効化
     *
     * @param isEnable  コントロール有効か
     */
    private void setControlEnable(boolean isEnable) {

        // The open button is locked together with the parameter controls, so no new file can be
        // picked while a rebuilt file plays.
        mButtonOpen.setEnabled(isEnable);

        // インストラメント
        setInstrumentsControlEnabled(isEnable);

        // キーアジャスト
        setKeyAdjustControlsEnabled(isEnable);

        // トラックボリューム
        setTrackVolControlsEnabled(isEnable);
    }

    /**
     * インストラメント関連コントロール有効・無効化
     *
     * @param isEnable  コントロール有効か
     */
    private void setInstrumentsControlEnabled(boolean isEnable) {
        mSpinnerInst.setEnabled(isEnable);
    }

    /**
     * キーアジャスト関連コントロール有効無効化
     *
     * @param isEnable  コントロールを有効にするか
     */
    private void setKeyAdjustControlsEnabled(boolean isEnable) {
        mFlatButton.setEnabled(isEnable);
        mKeyAdjustText.setEnabled(isEnable);
        mSharpButton.setEnabled(isEnable);
    }

    /**
     * トラック音量コントロール有効化・無効化
     *
     * @param isEnable  コントロール有効か
     */
    private void setTrackVolControlsEnabled(boolean isEnable) {
        // The speed bar is switched here together with the track-volume bars, so the speed and
        // volume controls are enabled and disabled as one group.
        mSpeedSeekBar.setEnabled(isEnable);
        for (int i = 0; i < mTrackVolSeekBars.size(); i++) {
            mTrackVolSeekBars.get(i).setEnabled(isEnable);
        }
    }

    //-----------------------------------------
    // 設定保存・復旧
    //-----------------------------------------

    /**
     * 設定保存
     */
    private void saveSetting() {

        // The setting name starts out as the current file name, and the user may edit it.
        final EditText editView = new EditText(this);
        editView.setText(mMidiFileName);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Please input setting name.")
                .setView(editView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OKボタンクリック時の処理
                        SmpSettingParams smpParams = new SmpSettingParams();
                        // All values are taken when OK is pressed, not when the dialog opened.
                        smpParams.setting_name = editView.getText().toString();
                        // An empty name, or no open song, saves nothing.
                        if (!smpParams.setting_name.isEmpty() && !mMidiFilePath.isEmpty()) {
                            // ファイルパス書き込み
                            smpParams.file_path = mMidiFilePath;
                            // 各種パラメータ書き込み
                            smpParams.speed = mSpeedVal;
                            smpParams.instrument = mInstrument;
                            smpParams.transpose = mTranspose;
                            // Volumes are read from the bars' progress in track order, and
                            // num_tracks is the number of bars; setSettingParams relies on that
                            // count when it restores them.
                            smpParams.num_tracks = mTrackVolSeekBars.size();
                            for (int i = 0 ; i < mTrackVolSeekBars.size(); i++) {
                                SeekBar seekbar = mTrackVolSeekBars.get(i);
                                smpParams.track_vols.add(seekbar.getProgress());
                            }
                            // リピート設定
                            mMediaPlayer.getRepeatSettings(smpParams);
                            // 設定を保存する
                            mSqlHelper.saveSettings(smpParams);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // キャンセルボタンクリック時の処理
                    }
                })
                .show();
    }

    /**
     * 設定ロード
     */
    private void loadSetting() {
        // loadSetting and deleteSetting both reset mSelectedSettingName to the first name, so
        // pressing OK without touching the list picks that first entry.
        mLoadedParams = null;
        ArrayList<String> settingList = mSqlHelper.getAllSettingName();
        final String[] settings = settingList.toArray(new String[0]);
        if (settings.length > 0) {
            mSelectedSettingName = settings[0]; // 先頭を選択中に設定
            new AlertDialog.Builder(this)
                    .setTitle("Select your setting")
                    .setIcon(R.drawable.ic_launcher)
                    .setSingleChoiceItems(settings, 0, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedSettingName = settings[which];
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OKボタンクリック時の処理

                            // 初期化
                            initialize();

                            // initialize has already run, so if loadSettings returns null the
                            // activity stays in its reset state with the player disabled.
                            mLoadedParams = mSqlHelper.loadSettings(mSelectedSettingName);
                            if (mLoadedParams != null) {
                                setSettingParams(mLoadedParams);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // キャンセルボタンクリック時の処理
                        }
                    })
                    .show();
        } else {
            // 読み込む設定がない場合はその旨通知
            showMessageDlg("Load Settings...", "There is no setting.");
        }
    }

    /**
     * 読み込んだ設定を適応
     *
     * @param inParams 読み込み設定
     */
    public void setSettingParams(SmpSettingParams inParams) {

        // プレイヤーをリセットするためクリアー
        mMediaPlayer.clearParams();
        // ファイルオープン
        Uri uri = Uri.parse("file://" + inParams.file_path);
        FileUri fileUri = new FileUri(uri, null);
        openMidiFile(fileUri);
        // A file that did not open has shown its error, and nothing of the setting is applied.
        if (mMidiFilePath.isEmpty()) {
            // When reached from loadSetting, the path is empty whenever openMidiFile rejected the
            // file, because initialize cleared it and only a successful open sets it again.
            return;
        }

        // 各種パラメータ
        mSpeedVal = inParams.speed;
        mInstrument = inParams.instrument;
        // These are set before updateControls so the widgets show the loaded values;
        // updateInstList then selects the loaded instrument, prepending its name if needed.
        mTranspose = inParams.transpose;
        // トラックボリューム変更
        for (int i = 0; i < inParams.num_tracks; i++) {
            // Setting the progress fires mVolSeekBarListener, which stores the value in
            // mTrackVols. inParams.num_tracks must not exceed the number of bars just built from
            // the file, or get(i) throws.
            mTrackVolSeekBars.get(i).setProgress(inParams.track_vols.get(i).intValue());
        }

        // リピート設定を適応し、ファイル名を更新
        mMediaPlayer.setRepeatSettings(inParams);

        // MIDIデータ作成
        createMidiFile();

        // 一時MIDIファイルの読み込み
        mMediaPlayer.setFilePath(getFilesDir() + "/" + tempSoundFile);
        // Unlike a plain open, the temporary file is built right away, so the player is ready with
        // the loaded parameters before any play.
        mMediaPlayer.setEnabled(true);

        // コントロール有効化
        setControlEnable(true);

        // 選択データを元に各コントロールを更新
        updateControls();
    }

    /**
     * 設定削除
     */
    private void deleteSetting() {
        // The name is cleared first so that an empty setting list leaves nothing selected for
        // deletion.
        mSelectedSettingName = null;
        ArrayList<String> settingList = mSqlHelper.getAllSettingName();
        final String[] settings = settingList.toArray(new String[0]);
        if (settings.length > 0) {
            mSelectedSettingName = settings[0]; // 先頭を選択中に設定
            new AlertDialog.Builder(this)
                    .setTitle("Delete Setting")
                    .setIcon(R.drawable.ic_launcher)
                    .setSingleChoiceItems(settings, 0, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedSettingName = settings[which];
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OKボタンクリック時の処理
                            if (null != mSelectedSettingName) {
                                // The delete is skipped only when no name is selected; since a
                                // non-empty list always preselects the first name, OK normally
                                // deletes some entry.
                                mSqlHelper.deleteSetting(mSelectedSettingName);
                            }
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // キャンセルボタンクリック時の処理
                        }
                    })
                    .show();

        } else {
            // 削除する設定がない場合はその旨通知
            showMessageDlg("Load Settings...", "There is no setting.");
        }
    }


    /**
     * メッセージダイアログ表示
     *
     * @param title     タイトル表示
     * @param message   メッセージ文表示
     */
    private void showMessageDlg(String title, String message) {
        // A single OK button closes the dialog and does nothing else.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OKボタンクリック時の処理
                    }
                })
                .show();
    }

    /**
     * MIDIファイルのエクスポート
     *
     */
    private void exportMidiFile() {
        Intent intent = new Intent(this, FileSelectionActivity.class);
        // Directory-select mode asks the picker for a destination; onActivityResult then copies
        // the temporary file to the returned output_file.
        intent.putExtra("mode", FileSelectionActivity.DIR_SELECT_MODE);
        startActivityForResult(intent, REQUEST_EXPORT_MIDI);
    }

    /**
     * ファイルコピー
     */
    private boolean copyFile(File srcFile, File dstFile) {

        boolean result = false;

        try {
            FileInputStream inStream = new FileInputStream(srcFile);
            FileOutputStream outStream = new FileOutputStream(dstFile);

            // The copy runs in 4096-byte chunks until read returns -1, writing only the bytes
            // actually read in each pass, so the last partial chunk is not padded.
            byte[] buf = new byte[4096];
            int size = 0;
            while(-1 != (size = inStream.read(buf))) {
                outStream.write(buf, 0, size);
            }

            inStream.close();
            outStream.close();
            // true is returned only after every chunk is written and both streams are closed; any
            // open or read/write error is printed and gives false.
            result = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    //************************************************************
    //
    //             各種設定を保持するためのクラス
    //
    //************************************************************
    static class SmpSettingParams
    {
        /**
         * Plain holder for one named setting. saveSetting fills it from the activity and the
         * player, and setSettingParams applies it back. track_vols holds one volume per track in
         * track order, num_tracks is its size, and repeat_points is filled and read by the
         * player's getRepeatSettings and setRepeatSettings.
         */
        public String setting_name = "";
        public String file_path = "";
        public int speed = 0;
        public int transpose = 0;
        public int num_tracks = 0;
        public int instrument = 0;
        public ArrayList<Integer> track_vols = new ArrayList<Integer>();
        public ArrayList<Integer> repeat_points = new ArrayList<Integer>();
    }

}
