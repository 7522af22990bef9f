/*
 * Shows the user's bookshelves as swipeable pages, each page listing the books assigned to one
 * shelf, and switches to an edit layout where checked books can be deleted or moved to another
 * shelf. Shelves, books and book-to-shelf order are read from the SQLite database into a
 * BookDataManager in setBookDataManager. The pager pages and the edit list are both built from
 * that manager, and saveData writes shelf order back before edit mode and on every pause. Download
 * progress arrives as broadcasts while the activity is resumed; each one updates a progress bar
 * and restarts a 30-second watchdog, which raises an error dialog if the broadcasts stop. A drawer
 * menu built in setLeftMenue lists recent reading history and routes to other screens or web
 * pages, mostly behind a confirmation dialog.
 */
package com.alteza.en_app.bookshelf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alteza.en_app.MainSplashActivity;
import com.alteza.en_app.PapyBaseActivity;
import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyViewerManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.bookdata.BookDataManager;
import com.alteza.en_app.data.bookdata.ShelfData;
import com.alteza.en_app.data.download.DLStartActivity;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.sqlite.PapyDBManager;
import com.alteza.en_app.data.track.TrackLogManager;
import com.alteza.en_app.help.LocalHtmlDialog;
import com.alteza.en_app.setting.AboutAppActivity;
import com.alteza.en_app.setting.SettingActivity;
import com.alteza.en_app.setting.SettingLoginActivity;
import com.alteza.en_app.setting.SettingMainActivity;
import com.alteza.en_app.webviewer.WebViewerPapyless;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

/**
 * Almost all state lives in instance fields shared by the lifecycle methods, the broadcast
 * receiver, the watchdog and the dialog handlers. All of these run on the main thread, so the
 * fields are read and written without locking.
 */
public class BookshelfActivity extends PapyBaseActivity
{
    private static final String TAG = "BookshelfActivity";
    public static final int REQUEST_CODE_MOVE		 			=1;			//詳細画面等からの移動ボタンからのﾘｸｴｽﾄ

    /**
     * Extra read once in onCreate and then removed from the intent. It names the shelf page to
     * open by sort number, and -1 means no shelf was requested.
     */
    public static final String INTENT_KEY_SORT_NO		 		="sort_no";	//書架№
    /**
     * Extra carrying the start mode. Only REQUEST_CODE_SHELF_MODE_DEL changes behaviour, and only
     * when the intent also carries a data URI.
     */
    public static final String INTENT_KEY_MODE	 				="shelf_mode";
    public static final String INTENT_KEY_REQUEST_CODE	 		="r_code";
    /**
     * Mode value that opens the screen straight into edit mode. After a deletion, the stored data
     * URI is forwarded to DLStartActivity and the activity finishes.
     */
    public static final int REQUEST_CODE_SHELF_MODE_DEL		 	=20001;		//書架モード（本削除画面等からもどる場合）

    /**
     * Request code for the shelf list opened from the title button or the drawer. An OK result
     * supplies the sort number of the shelf to show next.
     */
    private static final int REQUEST_CODE_SHELF_LIST		 	=10001;		//書架一覧から移動ﾎﾞﾀﾝからのﾘｸｴｽﾄ
    /**
     * Request code for the shelf list opened by the edit-mode move button. An OK result reloads
     * the data and rebuilds edit mode.
     */
    private static final int REQUEST_CODE_SHELF_LIST_MOVE		=10002;		//書架一覧から移動ﾎﾞﾀﾝからのﾘｸｴｽﾄ

    /**
     * Static so that the static nested BookshelfViewPager can read it; while false, the pager
     * ignores swipes. The value is shared by every instance of this activity.
     */
    private static boolean flg_paging=true;

    public static void setPagingFlag(boolean flg)
    {
        flg_paging = flg;
    }

    public static boolean getPagingFlag()
    {
        return	 flg_paging;
    }

    /**
     * Product IDs flagged as new. They are loaded in onResume before setBookDataManager, which
     * marks each BookData by membership in this list.
     */
    private ArrayList<String> newBookArr=new ArrayList<String>(20);		// 新着書籍
    /**
     * Product IDs currently downloading; onResume checks and watches only the first entry.
     */
    private ArrayList<String> nowDLBookArr=new ArrayList<String>(20);	// DL中書籍
    /**
     * Created with the activity on the main thread, so the watchdog task posted to it also runs
     * there and may touch views.
     */
    Handler dl_handler = new Handler();
    /**
     * A single reusable watchdog instance. setDLCheck removes any pending post before posting it
     * again, so at most one check is queued at a time.
     */
    DLcheckTimeTask dlCheckTimeTask = new DLcheckTimeTask();

    private TextView init_msg;							// 初回利用時の案内メッセージ
    private LinearLayout linear_layout_top;				// 上部レイアウト：ダウンロード中以外
    private LinearLayout linear_layout_edit_top;		// 上部レイアウト：編集モード時表示用
    private LinearLayout linear_layout_progress;		// 上部レイアウト：ダウンロード中
    private ProgressBar download_progress;				// ダウンロード進捗状況（プログレスバー）
    private TextView download_text;						// ダウンロード進捗状況（％表示）
    private LinearLayout linear_layout_bottom;			// 下部メニュー：左メニュー表示中
    private LinearLayout linear_layout_bottom_edit;		// 下部メニュー：編集モード
    private SortableListViewLayout edit_layout;			// SortableListViewLayout

    private Button button_shelf_title;					// 上部１：左ボタン（書架名表示）
    private Button button_shelf_book_list;				// 上部２：左ボタン（書籍表示）
    private Button button_shelf_edit_mode;				// 上部３：中ボタン（編集モードボタン）
    private Button button_shelf_lmenue;					// 上部４：右ボタン（左メニュー呼出）
    private Button button_shelf_edit_back;				// 編集ボタン：戻る
    private Button button_shelf_edit_move;				// 編集ボタン：移動
    private Button button_shelf_edit_delete;			// 編集ボタン：削除
    private Button button_shelf_dl_cancel;				// 上部：右ボタン：ダウンロード中キャンセルボタン
    private Button button_bottom_shop;					// フッター：ショップ
    private Button button_bottom_cloud;					// フッター：クラウド
    private Button button_bottom_setting;				// フッター：設定
    private Button button_bottom_free;					// フッター：無料で読む
    private ImageButton button_shelf_help;				// ヘルプボタン

    private TextView text_shelf_title;					// 上部：書架名表示	 	 	// TODO:テスト用。後でなくす。


    private PagerAdapter mPagerAdapter;
    private BookshelfViewPager mViewPager;
    private ArrayList<LeftMenueData> left_menue_items=new ArrayList<LeftMenueData>();

    /**
     * While true, drawer clicks are ignored, the progress bar stays hidden, and the back key
     * leaves edit mode instead of finishing.
     */
    private boolean flg_edit_mode=false;				// 編集モードかどうか
    /**
     * True only between onResume and onPause; the watchdog shows its dialog only while this is
     * set.
     */
    private boolean flg_can_show_dialog=false;			// resume,pause用

    private LeftMenueAdaptor left_adaptor;
    private DrawerLayout mDrawer;
    private ListView mDrawerList;
    private BookDataManager book_data_manager;
    /**
     * Sort number requested by the launching intent or by a shelf-list result. setViewPager
     * consumes it and resets it to -1, so later reloads fall back to the saved shelf.
     */
    private int first_shelf_sort_no=-1;					// for intent

    private int mode=0;									// モード ＝0：通常,20001：本削除時（Intent経由で値を受け取る）
    private Uri intent_uri=null;						// del mode の場合のみ

    /**
     * A shelf ID, not a sort number, for the page on screen. Edit mode and the move screen both
     * use it.
     */
    private int now_shelf_id=1;						// 現在の書棚
    /**
     * Sort number (page index) that saveData stores, after converting it to a shelf ID, as the
     * last shelf shown.
     */
    private int last_sort_no=0;							// 最後に開いていた書棚のソート番号

    /**
     * Set on the first progress broadcast of a download and cleared on completion, error or
     * cancel. The watchdog and the exit from edit mode both read it.
     */
    private boolean flg_now_download=false;				// ダウンロード中かどうか
    /**
     * Product ID used by the watchdog, the cancel button and the error dialogs. Each progress
     * broadcast and each resume overwrites it.
     */
    String dl_prd_id="";								// DL中の作品No

    /**
     * Holds the most recently created dialog; each new dialog replaces the reference.
     */
    private AlertDialog bookshelf_alertDlg=null;

    ProgressDialog mProgressDialog;
    Thread mThread;

    /**
     * Only broadcasts carrying this action are handled by the receiver below.
     */
    private final static String GET_ACTION = "co.papy.papylessapps.GET";
    /**
     * Registered in onResume and unregistered in onPause, so progress is tracked only while the
     * screen is in front. onResume re-reads the download list to catch up on anything missed in
     * between.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(GET_ACTION))
            {
                // A missing result is only logged. The value OK carries progress or error data,
                // and any other value is treated as a failure.
                String result=intent.getStringExtra("result");
                if(result==null)
                {
                    Log.e(TAG,"intent result is null");
                }
                else if(result.equals("OK"))
                {
                    String res_type=intent.getStringExtra("res_type");	// error or contents
                    if("contents".equals(res_type))
                    {
                        PapyDataManager papy_data_manager =  new PapyDataManager();
                        String prd_id=intent.getStringExtra("prd_id");
                        // Defaults to 1 when the extra is absent, which keeps the total positive
                        // for the fallback branch below.
                        long contents_size=intent.getLongExtra("contents_size",1);
                        long saved_size=intent.getLongExtra("saved_size",0);
                        // The percent is found by dividing by one hundredth of the total. For
                        // example, 2500 total and 1250 saved gives a unit of 25 and 50 percent.
                        // For totals under 100 the unit is 0, so the second branch multiplies
                        // first: 50 total and 25 saved gives 50 percent. A total of 0 or less
                        // leaves progress at 0.
                        long unit_size=contents_size/100;
                        int progress_pos=0;
                        if(unit_size>0)
                        {
                            progress_pos=(int)(saved_size/unit_size);
                        }
                        else if(contents_size>0)
                        {
                            progress_pos=(int)(saved_size*100/contents_size);
                        }
                        // The bar is updated only when PapyDataManager reports this product as
                        // still downloading. Otherwise the bar resets and shows the error text.
                        boolean ret=papy_data_manager.checkDLContinue(getApplicationContext(), prd_id);
                        if(ret)										// ダウンロード中の場合
                        {
                            dl_prd_id=prd_id;
                            if(!flg_edit_mode)						// 編集モード時はトップ画面無いレイアウト（編集画面）なので画面表示しない
                            {
                                linear_layout_progress.setVisibility(View.VISIBLE);
                            }
                            download_progress.setProgress(progress_pos);
                            download_text.setText(BookshelfActivity.this.getString(R.string.pg_bookshelf_now_download)+progress_pos+"%");
                            // flg_now_download is still false on the first broadcast of a
                            // download. The shelves are therefore reloaded once, to show the new
                            // book, rather than on every update.
                            if(!flg_now_download)
                            {
                                reloadShelfData();					// ダウンロード開始時のみ書棚データ再ロード（DBより)
                            }
                            flg_now_download=true;
                            // Each broadcast pushes the 30-second watchdog back, so it fires only
                            // if broadcasts stop arriving.
                            setDLCheck(prd_id);
                            // Reaching 100 percent hands the decision to checkDLEnd, which chooses
                            // between the success toast and the error dialog with deletion.
                            if(progress_pos>=100)					// DL終了
                            {
                                flg_now_download=false;
                                boolean flg_end_dl=papy_data_manager.checkDLEnd(getApplicationContext(), prd_id);
                                if(flg_end_dl)						// DL成功
                                {
                                    linear_layout_progress.setVisibility(View.GONE);
                                    download_progress.setProgress(0);
                                    download_text.setText(BookshelfActivity.this.getString(R.string.pg_bookshelf_end_download));
                                    Toast toast = Toast.makeText(getApplicationContext(),BookshelfActivity.this.getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                else										// DL失敗（途中で止まった等含む）
                                {
                                    download_progress.setProgress(0);
                                    download_text.setText(BookshelfActivity.this.getString(R.string.pg_bookshelf_download_err));
                                    flg_now_download=false;
                                    // Passing true gives the dialog a Cancel button and makes OK
                                    // delete the partial book.
                                    startDLErrorCheckDialog(prd_id,true);		// ﾀﾞｳﾝﾛｰﾄﾞｴﾗｰﾀﾞｲｱﾛｸﾞ表示（DB修復指示など）
                                }
                            }

                        }
                        else
                        {
                            Log.e(TAG,"DLError Received(1).");
                            download_progress.setProgress(0);
                            download_text.setText(BookshelfActivity.this.getString(R.string.pg_bookshelf_download_err));
                            flg_now_download=false;
                        }
                    }
                    else if("error".equals(res_type))			// received error
                    {
                        Log.e(TAG,"DLErrorReceived");
                        String prd_id=intent.getStringExtra("prd_id");
                        // An error result uses the dialog that cannot be cancelled and does not
                        // delete data.
                        startDLErrorCheckDialog(prd_id,false);
                    }
                }
                else
                {
                    Log.e(TAG,"DLError Received(2).");
                    // No product ID is known here; the dialog itself checks the stored dl_prd_id.
                    startDLErrorCheckDialog("",false);			// IntentのResultがErrorの場合
                }
            }
        }
    };


    /**
     * Reads and strips the launch extras, then sets up views, listeners and the drawer. Data
     * loading and the pager are left to onResume, which runs after this method and after any
     * returning activity result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルバーを表示しない

        Intent in = getIntent();					// 書架指定IDがある場合取得
        int sid=  in.getIntExtra(INTENT_KEY_SORT_NO, -1);
        in.removeExtra(INTENT_KEY_SORT_NO);		// 2度め以降の場合のため消去
        first_shelf_sort_no =sid;
        int m_id=  in.getIntExtra(INTENT_KEY_MODE, 0);			// modeIDの指定がある場合取得
        in.removeExtra(INTENT_KEY_MODE);													// ActivityのonCreateが２度呼ばれてしまうケースに対応

        mode=m_id;
        // Delete mode needs the data URI to forward after a deletion. Without a URI, the activity
        // falls back to normal mode.
        if(mode==REQUEST_CODE_SHELF_MODE_DEL)	//del mode
        {
            intent_uri= in.getData();
            if (intent_uri==null)
            {
                mode=0;
            }
        }

        // The result is set to OK from the start, so a caller sees OK however this screen is
        // closed.
        Intent intent = new Intent();
        intent.putExtra("123", "123");
        setResult(RESULT_OK, intent);


        // getViews and setListeners look up views in this layout, so both must run after
        // setContentView.
        setContentView(R.layout.activity_bookshelf);
        getViews();
        setListeners();

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.left_menu_list);		// 左メニュー初回表示構築
        // The adapter starts with the empty field list. setLeftMenue replaces both the list and
        // the adapter once book data exists in onResume.
        left_adaptor=new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
        mDrawerList.setAdapter(left_adaptor);
        setListViwListner();

        init_msg = (TextView)findViewById(R.id.init_msg);					// 本がない場合の案内の表示/非表示設定
        flg_now_download=false;											// ダウンロード中フラグはFalse
        TrackLogManager.startAsyncTrack(getApplicationContext());
    }

    /**
     * On return from another activity this runs before onResume, so a sort number stored here is
     * applied by the setViewPager call in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_SHELF_LIST:

                if (resultCode == RESULT_OK)
                {
                    first_shelf_sort_no = data.getIntExtra("sort_no", -1);
                }
                break;

            case REQUEST_CODE_SHELF_LIST_MOVE:

                if (resultCode == RESULT_OK)
                {
                    // After books are moved, the data is reloaded from the database and edit mode
                    // is rebuilt on the current shelf.
                    reloadShelfData();
                    changeEditMode(true);
                }
                break;
        }
    }

    /**
     * Rebuilds everything from storage each time the screen returns: the receiver, the download
     * state, the book data, the drawer and the pager. It then re-enters edit mode if the screen
     * was started in delete mode.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        PapyDataManager.saveLastTabID(getApplicationContext(), PapylessCommClass.TAB_ID_DOWNLOAD);
        flg_can_show_dialog=true;

        // The RECEIVER_NOT_EXPORTED flag, available from API 33, stops the receiver from getting
        // broadcasts sent by other apps. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33)
        {
            registerReceiver(receiver, new IntentFilter(GET_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, new IntentFilter(GET_ACTION));
        }


        // Each resume deletes at most one file from mor_caches and removes the directory only once
        // it is empty. A directory holding three files is gone after four resumes.
        String dir_path=getFilesDir()+"/"+"mor_caches";
        File dir= new File(dir_path);			//ディレクトリが存在しない場合存在してるかのチェック
        if(dir.exists())
        {
            File files[] = dir.listFiles();
            int file_size=files.length;

            if(file_size==0)
            {
                dir.delete();
            }
            else
            {
                File del_file=files[0];
                del_file.delete();
            }
        }
        PapyDataManager papy_data_manager = new PapyDataManager();
        // Must be loaded before setBookDataManager, which reads this list to set each book's new
        // flag.
        newBookArr = papy_data_manager.getNewBookArray(this);

        if(newBookArr==null)
        {
            Log.d(TAG,"New Book List is null");
            newBookArr=new ArrayList<String>(20);
        }

        nowDLBookArr= papy_data_manager.getNowDLBookArray(this);

        if(nowDLBookArr==null)
        {
            Log.d(TAG,"NowDL Book List is null");
            nowDLBookArr=new ArrayList<String>(20);
        }
        // Hidden first, and shown again below only if a download is still unfinished.
        linear_layout_progress.setVisibility(View.GONE);

        int dl_item_num=nowDLBookArr.size();
        if(dl_item_num>0)					// ダウンロード中の作品がある場合
        {
            init_msg.setVisibility(View.INVISIBLE);	// 本がある場合案内の非表示
            Log.d(TAG,"NowDL Book is exists.");
            // Only the first downloading product is checked and watched.
            dl_prd_id=nowDLBookArr.get(0);					// TODO:後で本の数だけ対応;	//今はひとつだけ
            boolean flg_dl_end=papy_data_manager.checkDLEnd(this, dl_prd_id);

            // A download that finished while the screen was away gets its completion toast here,
            // because its broadcasts were missed.
            if(flg_dl_end)
            {
                Log.d(TAG,"DL END:"+dl_prd_id);
                linear_layout_progress.setVisibility(View.GONE);
                download_progress.setProgress(0);
                download_text.setText(BookshelfActivity.this.getString(R.string.pg_bookshelf_end_download));
                Toast toast = Toast.makeText(getApplicationContext(),BookshelfActivity.this.getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                flg_now_download=false;
            }
            else
            {
                Log.d(TAG,"Now DL:" + dl_prd_id);
                flg_now_download=true;
                linear_layout_progress.setVisibility(View.VISIBLE);
                // The watchdog starts now; if no broadcast arrives within 30 seconds, the error
                // dialog appears.
                setDLCheck(dl_prd_id);
            }
        }


        // Book data must be loaded before the drawer, which looks up titles for history entries,
        // and before the pager is built.
        setBookDataManager();
        setLeftMenue();

        // The title starts as the shelf at sort number 0. This relies on getShelfDataBySortNo(0)
        // returning a shelf.
        ShelfData s_data=book_data_manager.getShelfDataBySortNo(0);
        String temp=s_data.getShelfName();
        button_shelf_title.setText(temp);	// TODO:テスト用。後でなくす。
        text_shelf_title.setText(temp);	// TODO:テスト用。後でなくす。


        mViewPager = (BookshelfViewPager) findViewById(R.id.BookShelf_ViewPager_main);
        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        setViewPager();

        setPagingFlag(true);
        // Delete mode opens directly in edit mode on the selected shelf.
        if(mode==REQUEST_CODE_SHELF_MODE_DEL)
        {
            changeEditMode(true);
        }
    }

    /**
     * Rebuilds the whole drawer list and a new adapter on each call: after data loads, after
     * reloads and after history is cleared. Rows are non-touchable headings, up to five history
     * books, and function or screen items. A row's type decides its click action, and its
     * show_type decides which sub-layout is visible.
     */
    private void setLeftMenue()
    {
        left_menue_items=new ArrayList<LeftMenueData>();
        left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR,"",this.getString(R.string.sidem_latest_hist),"",LMENUE_BAR1,false));
        String[] bookids=PapyDataManager.getBookHistory(this.getApplicationContext(),"read");	// 履歴

        if(bookids.length>0)
        {
            int len=bookids.length;
            for(int i=0;i<len;i++)
            {
                String book_id=bookids[i];
                // Titles come from the loaded book data. This relies on getBookData returning a
                // book for every history ID.
                BookData book_data= book_data_manager.getBookData(book_id);
                left_menue_items.add(new LeftMenueData(LMENUE_BOOK,LMENUE_ID_BOOK,book_id,book_data.getTitle(),"",LMENUE_INTENT,true));
                // The break after index 4 limits the list to five history books. For example, with
                // eight IDs, only indexes 0 to 4 are added.
                if(i>=4)break;
            }
            // The clear-history row appears only when some history exists.
            left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_READ_CLEAR,"",this.getString(R.string.sidem_delete_hist),"",LMENUE_INTENT,true));
        }
        else
        {
            // Without history, a non-touchable hint row is shown, with an icon the adapter
            // resolves by drawable name.
            left_menue_items.add(new LeftMenueData(LMENUE_BOOK,LMENUE_ID_BOOKNONE,"",this.getString(R.string.sidem_desc_hist),"renta_icon",LMENUE_INTENT,false));
        }

        left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR,"",this.getString(R.string.sidem_menue),"",LMENUE_BAR1,false));
        left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_SHELF_EDIT,"",this.getString(R.string.sidem_bshelf_move_book),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_BOOKLIST,"",this.getString(R.string.sidem_bshelf_booklist),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SHELFLIST,"",this.getString(R.string.sidem_bshelf_edit_bookshelf),"",LMENUE_FUNC,true));

        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SHOWHELP,"",this.getString(R.string.sidem_help),"",LMENUE_FUNC,true));

        left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR,"",this.getString(R.string.sidem_account),"",LMENUE_BAR1,false));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_JOIN,"",this.getString(R.string.sidem_join),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_LOGIN,"",this.getString(R.string.sidem_sign_in),"",LMENUE_FUNC,true));

        left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR,"",this.getString(R.string.sidem_info),"",LMENUE_BAR1,false));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_WEBHELP,"",this.getString(R.string.sidem_webhelp),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SUPPORT,"",this.getString(R.string.sidem_support),"",LMENUE_FUNC,true));

        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_POINT_HELP,"",this.getString(R.string.sidem_point_help),"",LMENUE_FUNC,true));

        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_ABOUTAPP,"",this.getString(R.string.sidem_about_app),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_BAR1,LMENUE_ID_BAR,"",this.getString(R.string.sidem_other),"",LMENUE_BAR1,false));
        left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SETTINGS,"",this.getString(R.string.sidem_m_settings),"",LMENUE_FUNC,true));
        left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_END,"",this.getString(R.string.sidem_finish),"",LMENUE_FUNC,true));

        left_adaptor=new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
        mDrawerList.setAdapter(left_adaptor);
    }

    /**
     * Stops progress tracking and the watchdog, then saves shelf order. The unregisterReceiver
     * call matches the registration in onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG,"onPause");
        unregisterReceiver(receiver);
        flg_can_show_dialog=false;
        // Removing the pending watchdog keeps it from firing while the screen is hidden. onResume
        // restarts it if a download is still running.
        dl_handler.removeCallbacks(dlCheckTimeTask);
        saveData();
        Log.d(TAG,"data saved");
    }

    /**
     * Returns false if the drawer list is missing. Otherwise it installs one listener that
     * dispatches on the row's type: book rows open the viewer, screen rows close the drawer and
     * start an activity or a web confirmation, and function rows run an action.
     */
    private	boolean setListViwListner()
    {
        if(mDrawerList==null)
        {
            return false;
        }
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // Clicks in edit mode are ignored; the drawer is also locked closed at that time.
                if(!flg_edit_mode)  	// 	編集中以外のみ操作可能
                {
                    LeftMenueViewholder holder = (LeftMenueViewholder)v.getTag();
                    LeftMenueData l_data=left_menue_items.get(position);
                    String item_name=l_data.menue_name;

                    if(l_data.type==LMENUE_BOOK)
                    {
                        // A book row with an empty ID does nothing.
                        if(l_data.id.length()>0)
                        {
                            BookData book_data= book_data_manager.getBookData(l_data.id);
                            if(book_data!=null)
                            {
                                // The drawer closes only if the viewer actually starts; an expired
                                // rental shows its dialog over the open drawer.
                                viewerStartCheckDialog(book_data);
                            }
                        }
                    }
                    else if(l_data.type==LMENUE_INTENT)
                    {
                        mDrawer.closeDrawer(Gravity.LEFT);

                        switch(l_data.menue_id)
                        {
                            case BookshelfActivity.LMENUE_ID_FREE:								// 無料で読む　Webビュー
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
                                break;

                            case BookshelfActivity.LMENUE_ID_SHOP:								// 書籍を購入 Webビュー
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
                                break;

                            case BookshelfActivity.LMENUE_ID_SUPPORT:								// サポート Webビュー
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL);
                                break;

                            case BookshelfActivity.LMENUE_ID_LOGIN:								// ログインSDK
                            {
                                Intent intent = new Intent(getApplicationContext(), SettingLoginActivity.class);
                                startActivity(intent);
                                break;
                            }

                            case BookshelfActivity.LMENUE_ID_JOIN:								// 会員登録　Webビュー（リンク）
                                // The join item passes its own URL with the SET code, instead of
                                // the URL built in the one-argument overload.
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_SET,getString(R.string.url_join_ent));
                                break;

                            case BookshelfActivity.LMENUE_ID_BOOKLIST:							// 書籍一覧画面
                            {
                                Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
                                startActivity(intent);
                                break;
                            }

                            case BookshelfActivity.LMENUE_ID_SHELFLIST:							// 書架一覧画面
                            {
                                // The current page index is a sort number, so the shelf is looked
                                // up by sort number and its ID is passed on. The result later
                                // returns a sort number to show.
                                ShelfData s_data=book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
                                Intent intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
                                intent.putExtra("shelf_id",s_data.getShelfNo());
                                startActivityForResult(intent,REQUEST_CODE_SHELF_LIST);
                                break;
                            }

                            case BookshelfActivity.LMENUE_ID_SHOWHELP:							// ヘルプを表示(WebView)
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_HELP);
                                break;

                            case BookshelfActivity.LMENUE_ID_WEBHELP:							// ヘルプを表示(WebView);
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_TOP);
                                break;

                            case BookshelfActivity.LMENUE_ID_ABOUTAPP:							// アプリについて
                            {
                                Intent intent = new Intent(getApplicationContext(), AboutAppActivity.class);
                                startActivity(intent);
                                break;
                            }

                            case BookshelfActivity.LMENUE_ID_POINT_HELP:						// ﾎﾟｲﾝﾄについて（WebView)
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_POINT_HELP);
                                break;

                            case BookshelfActivity.LMENUE_ID_POINT_BUY:							// ﾎﾟｲﾝﾄ購入(WebView)
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_POINT_BUY);
                                break;

                            case BookshelfActivity.LMENUE_ID_RENT:								// レンタル　Webビュー
                                startWebviewCheckDialog(WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
                                break;

                            case BookshelfActivity.LMENUE_ID_SETTINGS:								// 設定
                            {
                                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case BookshelfActivity.LMENUE_ID_SETTOP:										// 設定（アプリ動作）
                            {
                                Intent intent = new Intent(getApplicationContext(), SettingMainActivity.class);
                                startActivity(intent);
                                break;
                            }
                        }
                    }
                    else if(l_data.type==LMENUE_FUNC)
                    {
                        mDrawer.closeDrawer(Gravity.LEFT);
                        switch(l_data.menue_id)
                        {
                            case LMENUE_ID_END:
                                show_end_check_dialog();
                                break;

                            case LMENUE_ID_READ_CLEAR:
                            {
                                show_clear_read_check_dialog();		// 履歴の消去
                                break;
                            }
                            case LMENUE_ID_SHELF_EDIT:			// 本の移動・削除画面
                            {
                                changeEditMode(true);
                            }
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Saves the last shown shelf ID through PapyDataManager and writes each shelf's book order to
     * the database. In memory, each shelf maps product ID to sort number. This method inverts that
     * map for updateBookRelation, so {A:1, B:2} is stored as {1:A, 2:B}. If two books share a sort
     * number, only one survives the inversion.
     */
    private void saveData()
    {
        Log.d(TAG,"saveData()");

        // last_sort_no is a page index; it is saved as a shelf ID, which setViewPager maps back to
        // a sort number.
        ShelfData wk_shelf_data=book_data_manager.getShelfDataBySortNo(last_sort_no);
        PapyDataManager.saveLastShelfID(mViewPager.getContext(),wk_shelf_data.getShelfNo());

        ArrayList<ShelfData> wk_shelf_arr=book_data_manager.getShelfArray();		// DB直接更新
        int len=wk_shelf_arr.size();

        if(len>0)
        {
            Log.d(TAG,"saveData is exists");
            // The database is opened only when there is at least one shelf.
            PapyDBAdapter db_adapter = new PapyDBAdapter(this);
            db_adapter.open();
            for(int i=0;i<len;i++)
            {
                ShelfData wk_shelf=wk_shelf_arr.get(i);
                int shelf_id=wk_shelf.getShelfNo();
                HashMap<Integer, String> sort_hash = new HashMap<Integer, String>();
                HashMap<String, Integer> book_sort_hash =wk_shelf.getBookDataHash();
                Set<?> entries = book_sort_hash.keySet();

                for (Object key : entries)
                {
                    String item = (String)key;
                    int sort_no=book_sort_hash.get(item);
                    sort_hash.put(sort_no, item);	// 逆順で
                }
                db_adapter.updateBookRelation(shelf_id,sort_hash);
            }
            db_adapter.close();
        }
    }

    /**
     * Caches view references and hides every edit-mode and progress view, so the screen starts in
     * normal mode. Must run after setContentView.
     */
    private void getViews()
    {
        linear_layout_top=(LinearLayout)findViewById(R.id.BookShelf_LinearLayout_top);						// 上部レイアウト
        linear_layout_edit_top=(LinearLayout)findViewById(R.id.BookShelf_LinearLayout_edit_top);			// 上部レイアウト
        linear_layout_edit_top.setVisibility(View.GONE);
        linear_layout_progress=(LinearLayout)findViewById(R.id.BookShelf_LinearLayout_progress_bar);		// プログレスバーレイアウト
        linear_layout_progress.setVisibility(View.GONE);
        download_progress=(ProgressBar)findViewById(R.id.BookShelf_ProgressBar_download);					// プログレスバー
        // A maximum of 100 matches the percent computed in the receiver.
        download_progress.setMax(100);
        download_text=(TextView)findViewById(R.id.BookShelf_TextView_download);								// プログレスバーテキスト
        button_shelf_title=(Button)findViewById(R.id.ShelfButton_title);									// 書架名ボタン
        button_shelf_help=(ImageButton)findViewById(R.id.ShelfButton_help);									// ﾍﾙﾌﾟﾎﾞﾀﾝ
        button_shelf_book_list=(Button)findViewById(R.id.ShelfButton_booklist);								// 本リストボタン
        button_shelf_edit_mode=(Button)findViewById(R.id.ShelfButton_edit);									// 編集モードボタン
        button_shelf_lmenue=(Button)findViewById(R.id.ShelfButton_lmenue);									// 左メニューボタン
        button_shelf_dl_cancel=(Button)findViewById(R.id.ShelfButton_dlcancel);								// DLｷｬﾝｾﾙﾎﾞﾀﾝ
        button_bottom_shop=(Button)findViewById(R.id.menue_shop_button);									// ショップタブ
        button_bottom_cloud=(Button)findViewById(R.id.menue_cloud_button);									// クラウドタブ

        text_shelf_title=(TextView)findViewById(R.id.BookShelf_Text_edit_title);							//TODO:テスト用。後でなくす。

        button_shelf_edit_back=(Button)findViewById(R.id.BookShelf_Button_edit_back);						// 編集時上部戻る
        button_shelf_edit_move=(Button)findViewById(R.id.BookShelf_Button_edit_move);						// 編集時上部移動
        button_shelf_edit_delete=(Button)findViewById(R.id.BookShelf_Button_edit_delete);					// 編集時上部削除
        linear_layout_bottom=(LinearLayout)findViewById(R.id.menue_bottom_linearLayout);					// 下メニュー
        linear_layout_bottom_edit=(LinearLayout)findViewById(R.id.BookShelf_Layout_bottom_edit);			// 下メニュー
        linear_layout_bottom_edit.setVisibility(View.GONE);

        Button library=(Button)findViewById(R.id.menue_library_button);									// 本棚タブ
        // Disabled, so tapping the tab for the current screen does nothing.
        library.setEnabled(false);
        button_bottom_setting=(Button)findViewById(R.id.menue_setting_button);								// 設定タブ
        edit_layout=(SortableListViewLayout)findViewById(R.id.BookShelf_SortableListView_edit);			// 本棚部
        edit_layout.setVisibility(View.GONE);
    }

    /**
     * Every button gets its own ShelfButtonClickListener. The listener holds no state and
     * dispatches on view ID.
     */
    private void setListeners()
    {
        button_shelf_title.setOnClickListener( new ShelfButtonClickListener());						// 書架名ボタン
        button_shelf_help.setOnClickListener( new ShelfButtonClickListener());						// ヘルプボタン
        button_shelf_book_list.setOnClickListener( new ShelfButtonClickListener());					// 書籍リストボタン
        button_shelf_edit_mode.setOnClickListener( new ShelfButtonClickListener());					// 編集モードボタン
        button_shelf_lmenue.setOnClickListener( new ShelfButtonClickListener());						// 左メニューボタン
        button_shelf_dl_cancel.setOnClickListener( new ShelfButtonClickListener());					// DLｷｬﾝｾﾙﾎﾞﾀﾝ
        button_shelf_edit_back.setOnClickListener( new ShelfButtonClickListener());					// 編集画面での上戻るボタン
        button_shelf_edit_move.setOnClickListener( new ShelfButtonClickListener());					// 編集画面での上移動ボタン
        button_shelf_edit_delete.setOnClickListener( new ShelfButtonClickListener());					// 編集画面での上削除ボタン
        button_bottom_shop.setOnClickListener( new ShelfButtonClickListener());						// フッター：ショップ
        button_bottom_cloud.setOnClickListener( new ShelfButtonClickListener());						// フッター：クラウド
        button_bottom_setting.setOnClickListener( new ShelfButtonClickListener());					// フッター：設定
        Button button_bottom_finish_edit=(Button)findViewById(R.id.BookShelf_Button_bottom_finish_edit);		// 編集時の完了ボタン
        button_bottom_finish_edit.setOnClickListener( new ShelfButtonClickListener());			// フッター：編集完了
    }

    /**
     * Back leaves edit mode first and finishes only from normal mode. Other keys return false
     * without calling the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(flg_edit_mode)
            {
                changeEditMode(false);
            }
            else
            {
                finish();
            }
            return true;
        }
        return false;
    }

    /**
     * Attaches a fresh adapter, which rebuilds every page from book_data_manager, hooks up the
     * page listener and selects the starting page. A pending first_shelf_sort_no wins and is also
     * saved as the last shelf; otherwise the saved shelf ID is mapped to its sort number.
     */
    private void setViewPager()
    {
        mViewPager = (BookshelfViewPager) findViewById(R.id.BookShelf_ViewPager_main);
        mPagerAdapter = new MyPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
                {
                }

                @Override
                public void onPageSelected(int page_no)
                {
                    ShelfData s_data;

                    // Pages past the shelf count fall back to the shelf at sort number 0.
                    if(page_no<book_data_manager.getShelfNum())				// 書架の場合
                    {
                        s_data=book_data_manager.getShelfDataBySortNo(page_no);
                    }
                    else													// フォルダ一覧の場合
                    {
                        s_data=book_data_manager.getShelfDataBySortNo(0);
                    }

                    setInitMsg(s_data);										// 初めて使う人用のメッセージ

                    String temp=s_data.getShelfName();
                    button_shelf_title.setText(temp);						// TODO:テスト用。後でなくす。
                    text_shelf_title.setText(temp);							// TODO:テスト用。後でなくす。
                    // An empty shelf name is displayed as the default shelf name string.
                    if((temp.length()==0))
                    {
                        temp=getString(R.string.pg_bookshelf_def_shelf_name);
                        button_shelf_title.setText(temp);					// TODO:テスト用。後でなくす。
                        text_shelf_title.setText(temp);						// TODO:テスト用。後でなくす。
                    }
                    // now_shelf_id follows the page selection, so edit mode opens on the shelf in
                    // view.
                    now_shelf_id=s_data.getShelfNo();
                }

                @Override
                public void onPageScrollStateChanged(int arg0)
                {
                    // When a swipe settles, the pager's current item is recorded as the last sort
                    // number, which saveData later stores.
                    if (arg0 == ViewPager.SCROLL_STATE_SETTLING)
                    {
                        int now_sort_no = mViewPager.getCurrentItem();
                        last_sort_no= now_sort_no;

                        ShelfData wk_shelf_data= book_data_manager.getShelfDataBySortNo(now_sort_no);
                    }
                }
            }
        );

        // For example, with four shelves, a requested sort number of 2 opens page 2, while -1 or 4
        // falls through to the saved shelf.
        if(first_shelf_sort_no>=0&&first_shelf_sort_no<mPagerAdapter.getCount())							// 前の画面での書架指定がある場合
        {
            mViewPager.setCurrentItem(first_shelf_sort_no);

            ShelfData s_data=book_data_manager.getShelfDataBySortNo(first_shelf_sort_no);
            PapyDataManager.saveLastShelfID(getApplicationContext(),s_data.getShelfNo());

            last_sort_no= first_shelf_sort_no;
            now_shelf_id=s_data.getShelfNo();
            setInitMsg(s_data);

            // Reset so that the later call from reloadShelfData does not jump back to the
            // requested shelf.
            first_shelf_sort_no=-1;
        }
        else
        {
            int last_shelf_no=PapyDataManager.getLastShelfID(getApplicationContext());

            int sort_no=book_data_manager.getSortNoByShelfID(last_shelf_no);
            // Any sort number outside 0 to count-1, such as one for a deleted saved shelf, falls
            // back to page 0.
            if(sort_no>=0&&sort_no<mPagerAdapter.getCount())
            {
                last_sort_no=sort_no;
            }
            else
            {
                last_sort_no=0;
            }

            mViewPager.setCurrentItem(last_sort_no);
            ShelfData s_data= book_data_manager.getShelfDataBySortNo(last_sort_no);
            setInitMsg(s_data);
        }
    }

    /**
     * Shows the first-use hint only for a shelf with no books; a null shelf hides it.
     */
    public void setInitMsg(ShelfData s_data)
    {
        if(s_data==null)
        {
            init_msg.setVisibility(View.INVISIBLE);
        }
        else							// 本がない場合の案内の表示/非表示設定
        {
            if(s_data.getBookNum()>0)
            {
                init_msg.setVisibility(View.INVISIBLE);	// 本がある場合案内の非表示
            }
            else
            {
                init_msg.setVisibility(View.VISIBLE);	// 本がない場合案内の表示
            }
        }
    }

    /**
     * Builds one SortableListViewLayout page per shelf, in sort order, from book_data_manager. It
     * reads the current field on each call, so reloading the manager changes what newly built
     * pages show.
     */
    private class MyPagerAdapter extends PagerAdapter
    {
        @Override
        public Object instantiateItem(ViewGroup container, int position)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.main, null);
                SortableListViewLayout slvLayout = (SortableListViewLayout) v;
                List<Map<String, ShelfBookData>> itemMapList = new ArrayList<Map<String, ShelfBookData>>();
                ShelfData wk_shelf_data;

                int book_num=0;

                // Positions beyond the shelf count reuse the shelf at sort number 0.
                if(position<book_data_manager.getShelfNum())
                {
                    wk_shelf_data=book_data_manager.getShelfDataBySortNo(position);
                }
                else			// 範囲外の場合は先頭の書架
                {
                    wk_shelf_data=book_data_manager.getShelfDataBySortNo(0);		// TODO: 後で直す
                }

                book_num=wk_shelf_data.getBookNum();

                for (int i=0;i<book_num;i++)
                {
                    Map<String, ShelfBookData> mo = new HashMap<String, ShelfBookData>();
                    // Book positions within a shelf are 1-based, matching the indexes assigned in
                    // setBookDataManager.
                    String prd_id=wk_shelf_data.getBookPrdID(i+1);
                    // Missing IDs and IDs with no book data are skipped, so a page may hold fewer
                    // rows than book_num. setTestId still receives the loop index, which leaves
                    // gaps: if index 1 is skipped, the rows get 0 and 2.
                    if(prd_id==null)
                    {
                        Log.e(TAG,"prd_id is null");
                    }
                    else
                    {
                        BookData b_data = book_data_manager.getBookData(prd_id);

                        if (b_data != null)
                        {
                            ShelfBookData shelf_book_data = new ShelfBookData(b_data);
                            shelf_book_data.setTestId(i);
                            mo.put("book_data", shelf_book_data);

                            itemMapList.add(mo);
                        }
                        else
                        {
                            Log.d(TAG,"book data is null:"+prd_id);
                        }
                    }
                }

                // The page receives the shelf ID and the manager, and is added to the pager before
                // being returned as its own page key.
                slvLayout.setData(itemMapList,wk_shelf_data.getShelfNo(),book_data_manager);
                ((ViewPager) container).addView(slvLayout);
                return slvLayout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                SortableListViewLayout sv=(SortableListViewLayout) object;
                ((ViewPager) container).removeView(sv);
            }

            @Override
            public int getCount()
            {
                return book_data_manager.getShelfNum();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1)
            {
                // Pages are their own keys, so a view matches only the object returned for it.
                return arg0.equals(arg1);
            }
        }

    /**
     * Fills the edit-mode list for a shelf found by shelf ID rather than by sort number, using the
     * same row model as the pager pages. It is called on each entry to edit mode, so the list
     * reflects current data.
     */
    private void setEditView(int shelf_id)
    {
        Log.d(TAG,"Edit Mode:shelf_id="+shelf_id);

        edit_layout =null;	//一度破棄して再取得
        edit_layout=(SortableListViewLayout)findViewById(R.id.BookShelf_SortableListView_edit);
        edit_layout.setEditMode(true);

        List<Map<String, ShelfBookData>> itemMapList = new ArrayList<Map<String, ShelfBookData>>();									// ListView用ミュータブルリスト
        ShelfData wk_shelf_data=book_data_manager.getShelfData(shelf_id);
        int book_num=wk_shelf_data.getBookNum();

        for (int i=0;i<book_num;i++)
        {
            Map<String, ShelfBookData> mo = new HashMap<String, ShelfBookData>();
            String prd_id=wk_shelf_data.getBookPrdID(i+1);
            // Unlike the pager, this loop has no separate check for a null ID; only the null check
            // on the book data filters rows.
            BookData b_data= book_data_manager.getBookData(prd_id);

            if(b_data!=null)
            {
                ShelfBookData shelf_book_data = new ShelfBookData(b_data);
                shelf_book_data.setTestId(i);
                mo.put("book_data",shelf_book_data);
                itemMapList.add(mo);
            }
        }

        edit_layout.setData(itemMapList,wk_shelf_data.getShelfNo(),book_data_manager);
        edit_layout.invalidate();
    }


    /**
     * Rebuilds book_data_manager from the database, selects the saved shelf, then recreates the
     * pager adapter through setViewPager and rebuilds the drawer. It runs when a download starts
     * or fails, and after deletions, moves and leaving edit mode.
     */
    public void reloadShelfData()
    {
        book_data_manager = new BookDataManager();
        setBookDataManager();

        int last_shelf_no=PapyDataManager.getLastShelfID(getApplicationContext());
        int sort_no=book_data_manager.getSortNoByShelfID(last_shelf_no);
        // mPagerAdapter.getCount reads book_data_manager, so this bound already reflects the
        // reloaded shelf count.
        if(sort_no>=0&&sort_no<mPagerAdapter.getCount())
        {
            last_sort_no=sort_no;
        }
        else
        {
            last_sort_no=0;
        }
        mViewPager.setCurrentItem(last_sort_no);

        ShelfData s_data=book_data_manager.getShelfDataBySortNo(last_sort_no);
        now_shelf_id=s_data.getShelfNo();

        String temp=s_data.getShelfName();

        button_shelf_title.setText(temp);				// TODO:テスト用。後でなくす。
        text_shelf_title.setText(temp);				// TODO:テスト用。後でなくす。

        // setViewPager replaces the adapter, so every page is rebuilt from the new data and the
        // page selection runs again.
        setViewPager();

        setPagingFlag(true);
        setLeftMenue();
    }

    /**
     * Switches between the pager layout and the single-shelf edit layout. Entering edit mode saves
     * the current order first and builds the edit list for now_shelf_id; leaving it reloads
     * everything from the database.
     */
    private void changeEditMode(boolean flg)
    {
        flg_edit_mode=flg;
        // The paging flag takes the same value as the edit flag; when leaving, reloadShelfData
        // sets it back to true.
        setPagingFlag(flg);

        if(flg_edit_mode)
        {
            saveData();
            setEditView(now_shelf_id);

            linear_layout_top.setVisibility(View.GONE);
            linear_layout_progress.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            edit_layout.setVisibility(View.VISIBLE);
            linear_layout_edit_top.setVisibility(View.VISIBLE);
            linear_layout_bottom.setVisibility(View.GONE);
            linear_layout_bottom_edit.setVisibility(View.VISIBLE);
            button_shelf_edit_delete.setClickable(true);
            button_shelf_edit_delete.setFocusable(true);
            // Locking the drawer closed in edit mode blocks the side menu, whose clicks would be
            // ignored there anyway.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        }
        else
        {
            reloadShelfData();
            linear_layout_top.setVisibility(View.VISIBLE);
            // The progress bar, hidden on entering edit mode, comes back only if a download is
            // still running.
            if(flg_now_download)
            {
                linear_layout_progress.setVisibility(View.VISIBLE);
            }
            else
            {
                linear_layout_progress.setVisibility(View.GONE);
            }
            mViewPager.setVisibility(View.VISIBLE);
            edit_layout.setVisibility(View.GONE);
            linear_layout_edit_top.setVisibility(View.GONE);
            linear_layout_bottom.setVisibility(View.VISIBLE);
            linear_layout_bottom_edit.setVisibility(View.GONE);

            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Loads shelves, books and shelf-book relations from the database into a new BookDataManager.
     * Shelves are added and sorted first, then books are added, and finally each book's position
     * on its shelf is set.
     */
    private void setBookDataManager()					// 本・書架データの設定
    {
        PapyDBAdapter db_adapter = new PapyDBAdapter(this);
        db_adapter.open();
        book_data_manager = new BookDataManager();
        Cursor shelfs= db_adapter.getAllShelfs();

        // An empty column set is only logged, and reading continues.
        if(shelfs.getColumnCount()<1)
        {
            Log.d(TAG,"No Shelf Data...");
        }
        while(shelfs.moveToNext())
        {
            // Shelf columns are read by index: ID, name, registration date and sort number.
            int shelf_id=shelfs.getInt(0);
            String shelf_name=shelfs.getString(1);
            String regist_date=shelfs.getString(2);
            int sort_no=shelfs.getInt(3);
            book_data_manager.addBookShelf(shelf_id,shelf_name,regist_date,sort_no);

            Log.d(TAG,"add_shelf="+shelf_id+","+shelf_name+","+regist_date+","+sort_no);
        }
        shelfs.close();
        book_data_manager.sortBookShelf();

        Cursor books = db_adapter.getAllBooks();
        if(books.getColumnCount()<1)
        {
            Log.w(TAG,"No Book Data...");
        }

        BookData book_data=null;
        // convertCursorToBookData returns null once rows run out, which ends the loop.
        while((book_data=PapyDBManager.convertCursorToBookData(books))!=null)
        {
            // A book is marked new only if its product ID appears in the newBookArr loaded in
            // onResume.
            if(newBookArr.contains(book_data.getPrdID()))
            {
                book_data.setFlgNew(true);
            }
            else
            {
                book_data.setFlgNew(false);
            }

            book_data_manager.addBook(book_data.getPrdID(),book_data.getTitle(),book_data.getExt(),book_data.getOpenlr(),
                    book_data.getPageMax(),book_data.getdescription(),book_data.getRegistDate(),book_data.getUpdateDate(),
                    book_data.getFlgNew(),book_data.getUserID(),book_data.getRentalEndJST());
        }
        books.close();

        PapyDataManager papy_data_manager = new PapyDataManager();
        HashMap<Integer,String[]> relation_hash= papy_data_manager.getAllRelationData(db_adapter);
        Set<?> entries = relation_hash.keySet();

        for (Object key : entries)
        {
            // The relation data maps each shelf ID to its product IDs in stored order.
            int item=(Integer)key;
            String[] prd_arr=relation_hash.get(item);
            int len=prd_arr.length;
            int prd_index=0;

            // Empty IDs are skipped and not counted, so positions stay consecutive and 1-based: A,
            // empty, B gives A position 1 and B position 2.
            for(int i=0;i<len;i++)
            {
                String prd_id=prd_arr[i];

                if(prd_id.length()>=1)
                {
                    prd_index++;
                    book_data_manager.setBookSort(item, prd_id,prd_index);


                }
            }
        }
        // The adapter stays open across all three reads and is closed only here.
        db_adapter.close();
    }

    /**
     * Inflates the help layout and hands it, together with the HTML file name, to LocalHtmlDialog,
     * which shows it.
     */
    private void startLocalHtmlDialog(String htmlFile,String parame)
    {
        LocalHtmlDialog local_html_dialog=new LocalHtmlDialog();

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view =inflater.inflate(R.layout.dialog_help_html,(ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main));
        WebView helpWebView= (WebView)view.findViewById(R.id.HelpDialog_webview_main);
        local_html_dialog.startLocalHtmlDialog(this,view,htmlFile,"");
    }
    
    /**
     * For example, broadcasts at 0 s and 20 s move the deadline from 30 s to 50 s; if none arrives
     * after that, the task runs at 50 s.
     */
    private void setDLCheck(String prd_id)	// DL監視タイマーを30秒後に再設定
    {
        dl_prd_id=prd_id;
        dl_handler.removeCallbacks(dlCheckTimeTask);
        dl_handler.postDelayed(dlCheckTimeTask, 1000*30);
    }

    // 書架画面にダウンロードエラー検知
    private void startDLErrorCheckDialog(final String prd_id, final boolean flg_delete_data)
    {
        // The adapter is closed again before the dialog shows and reopened in the OK handler only
        // when deleting, so no connection stays open while the dialog waits.
        final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
        db_adapter.open();

        final PapyDataManager papy_data_manager = new PapyDataManager();
        // If checkDLEnd reports the stored download as complete, no dialog appears.
        boolean flg_dl_end=papy_data_manager.checkDLEnd(getApplicationContext(), dl_prd_id);

        db_adapter.close();

        if(!flg_dl_end)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            builder.setTitle(this.getString(R.string.pg_bookshelf_download_err_msg));
            builder.setMessage(this.getString(R.string.pg_bookshelf_download_err_msg2));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(flg_delete_data)						// flg_delete_dataがtrueの場合ダウンロードエラーデータを削除する。
                    {
                        db_adapter.open();
                        papy_data_manager.deleteBook(getApplicationContext(),db_adapter,dl_prd_id);
                        db_adapter.close();
                    }
                    flg_now_download=false;
                    linear_layout_progress.setVisibility(View.GONE);
                    download_progress.setProgress(0);
                    // Reloading drops a deleted book from the pages, and the progress state is
                    // hidden.
                    reloadShelfData();
                }
            });
            // With deletion enabled, Cancel keeps the data. Without it, the dialog can be
            // dismissed only with OK.
            if(flg_delete_data)
            {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
            }
            else
            {
                builder.setCancelable(false);
            }
            // This reference replaces any earlier dialog held in bookshelf_alertDlg.
            bookshelf_alertDlg = builder.create();
            bookshelf_alertDlg.show();
            Resources res = getResources();
            // The title divider is looked up by the platform's internal ID name. On themes without
            // it, findViewById returns null and the tint is skipped; the same step follows every
            // dialog in this class.
            int dividerId = res.getIdentifier("titleDivider", "id", "android");
            View divider = bookshelf_alertDlg.findViewById(dividerId);
            if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
        }
    }

    /**
     * Posted to dl_handler rather than scheduled on a Timer, so run executes on the main thread.
     * It shows the error dialog, with deletion, only if a download is still flagged and the screen
     * is resumed.
     */
    class DLcheckTimeTask extends TimerTask	// DLチェック用タイマー。ダウンロード中で応答がない場合にエラーダイアログを表示する
    {
        @Override
        public void run()
        {
            if(flg_now_download&&flg_can_show_dialog)
            {
                Log.d(TAG,"dl error check"+dl_prd_id);
                if(flg_can_show_dialog)
                {
                    startDLErrorCheckDialog(dl_prd_id,true);
                }
            }
        }
    }

    // 書架画面でキャンセルボタンが押された場合
    private void startDLCancelCheckDialog(String prd_id)
    {
        // Confirms cancelling the running download; if checkDLEnd says it has already finished,
        // nothing is shown. OK deletes the book for dl_prd_id and resets the progress UI, while
        // Cancel or back leaves the download running.
        final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
        db_adapter.open();

        final PapyDataManager papy_data_manager = new PapyDataManager();
        boolean flg_dl_end=papy_data_manager.checkDLEnd(getApplicationContext(), dl_prd_id);

        db_adapter.close();

        if(!flg_dl_end)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            builder.setTitle(this.getString(R.string.pg_bookshelf_download_cancel_chk));
            builder.setMessage(this.getString(R.string.pg_bookshelf_download_cancel_chk_msg));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    db_adapter.open();
                    papy_data_manager.deleteBook(getApplicationContext(),db_adapter,dl_prd_id);
                    db_adapter.close();

                    flg_now_download=false;
                    linear_layout_progress.setVisibility(View.GONE);
                    download_progress.setProgress(0);
                    reloadShelfData();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
            builder.setCancelable(true);
            bookshelf_alertDlg = builder.create();
            bookshelf_alertDlg.show();
            Resources res = getResources();
            int dividerId = res.getIdentifier("titleDivider", "id", "android");
            View divider = bookshelf_alertDlg.findViewById(dividerId);
            if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
        }
    }


    // 編集時のチェックダイアログ

    private void startDeleteCheckDialog()
    {
        // OK deletes every checked book through deleteItems; Cancel does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setTitle(this.getString(R.string.pg_dialog_confirm));
        builder.setMessage(this.getString(R.string.pg_bookshelf_chk_delete_msg));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteItems();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
        public void onClick(DialogInterface dialog, int which)
        {

        }
        });
        bookshelf_alertDlg = builder.create();
        bookshelf_alertDlg.show();
        Resources res = getResources();
        int dividerId = res.getIdentifier("titleDivider", "id", "android");
        View divider = bookshelf_alertDlg.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
    }

    private void deleteItems()
    {
        // Takes the product IDs checked in the edit list. With none checked, nothing happens,
        // including in delete mode.
        ArrayList<String> del_item_list=edit_layout.getCheckedItemList();

        int len=del_item_list.size();
        if(len>0)
        {
            final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
            db_adapter.open();
            PapyDataManager papy_data_manager = new PapyDataManager();

            for(int i=0;i<len;i++)
            {
                String prd_id=del_item_list.get(i);
                // Empty IDs are skipped.
                if(prd_id.length()>=1)
                {
                    papy_data_manager.deleteBook(this,db_adapter,prd_id);
                }
            }
            db_adapter.close();
            // Reloads, then re-enters edit mode so the edit list is rebuilt without the deleted
            // books.
            reloadShelfData();
            changeEditMode(true);

            // In delete mode, the stored URI is passed on to DLStartActivity and this screen
            // finishes. mode is reset first, so this happens only once.
            if(mode==REQUEST_CODE_SHELF_MODE_DEL)
            {
                Log.d(TAG,"del_mode");
                mode=0;
                Intent intent = new Intent(getApplicationContext(), DLStartActivity.class);
                intent.setData(intent_uri);
                startActivity(intent);
                finish();
            }
        }

    }
    
    private void moveItems()
    {
        ArrayList<String> moved_item_list=edit_layout.getCheckedItemList();
        int len=moved_item_list.size();

        if(len>0)
        {
            // Joins the checked IDs in reverse order, each followed by a comma, so A, B, C becomes
            // C,B,A, with a trailing comma.
            String item="";
            for(int i=len-1;i>=0;i--)
            {
                if(i==len-1)
                {
                    item=moved_item_list.get(i)+",";
                }
                else
                {
                    item=item+moved_item_list.get(i)+",";
                }
            }

            // The shelf list receives the joined IDs and the current shelf ID; an OK result
            // triggers the reload in onActivityResult.
            Intent intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
            intent.putExtra("shelf_id",now_shelf_id);
            intent.putExtra("checked_item",item);
            startActivityForResult(intent, REQUEST_CODE_SHELF_LIST_MOVE);
        }
    }

	// アプリ終了確認ダイアログ
	private void show_end_check_dialog()
	{
        // OK starts MainSplashActivity with FLAG_ACTIVITY_CLEAR_TOP and flg_end set to 1. If an
        // instance is already in the task, the activities above it, this one included, are
        // finished.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
	    builder.setTitle(this.getString(R.string.pg_dialog_confirm));
	    builder.setMessage(this.getString(R.string.pg_dialog_finish_app));
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Intent intent = new Intent(getApplicationContext(), MainSplashActivity.class);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	intent.putExtra("flg_end", 1);
	            startActivity(intent);
	        } });

	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        } });
	    builder.setCancelable(true);
	    AlertDialog alertDialog = builder.create();

	    alertDialog.show();
	    Resources res = getResources();
	    int dividerId = res.getIdentifier("titleDivider", "id", "android");
	    View divider = alertDialog.findViewById(dividerId);
	    if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	}

	private void show_clear_read_check_dialog()
	{
        // Yes clears the read history and rebuilds the drawer, so the history rows disappear.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
	    builder.setTitle(getString(R.string.pg_dialog_confirm));
        builder.setMessage(getString(R.string.pg_dialog_delete_hist));
        builder.setPositiveButton(getString(R.string.pg_dialog_yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                PapyDataManager.clearBookHistory(getApplicationContext(), "read");
                setLeftMenue();
            }});


        builder.setNegativeButton(getString(R.string.pg_dialog_no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
	    builder.setCancelable(true);
        bookshelf_alertDlg = builder.create();
        bookshelf_alertDlg.show();
        Resources res = getResources();
        int dividerId = res.getIdentifier("titleDivider", "id", "android");
        View divider = bookshelf_alertDlg.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
	}

	/**
	 * Only the SET code gets a URL here, built from the server and top-path strings. Other codes
	 * pass an empty URL, which the two-argument method does not send.
	 */
	private void startWebviewCheckDialog(int code)
	{
        String url="";

        if(code==WebViewerPapyless.WEB_VIEW_URL_CODE_SET)
        {
            url=this.getString(R.string.papy_server)+this.getString(R.string.path_top);
        }
        startWebviewCheckDialog(code,url);
	}

    /**
     * Asks before opening the web viewer. The SET code sends the given URL as SET_URL; other codes
     * send only URL_CODE.
     */
    private void startWebviewCheckDialog(final int url_code,final String url)
    {
        String sub_msg=this.getString(R.string.com_msg_st_browser);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setTitle(this.getString(R.string.pg_dialog_confirm));
        builder.setMessage(sub_msg);
        builder.setPositiveButton(this.getString(R.string.pg_webview_start_blowser), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if(url_code==WebViewerPapyless.WEB_VIEW_URL_CODE_SET)
                {
                    Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
                    intent.putExtra("SET_URL", url);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
                    intent.putExtra("URL_CODE", url_code);
                    startActivity(intent);
                }
            }});
        builder.setNegativeButton(this.getString(R.string.pg_webview_stblow_back), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }});
        builder.setCancelable(true);
        bookshelf_alertDlg = builder.create();
        bookshelf_alertDlg.show();
        Resources res = getResources();
        int dividerId = res.getIdentifier("titleDivider", "id", "android");
        View divider = bookshelf_alertDlg.findViewById(dividerId);
        if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
    }


    /**
     * Rental end time is compared in seconds. With an end of 5000, a current time of 5000 opens
     * the viewer and 5001 shows the expired dialog. An end value of 9999 skips the time check.
     */
    private void viewerStartCheckDialog(BookData book_data)
    {
        long rental_time=book_data.getRentalEndTime2();		// TODO:EndはEndTimeにする
        long now_time=System.currentTimeMillis()/1000;

        if(rental_time==9999L||now_time<=rental_time)		// 期限なし、または期限内の場合OK
        {
            mDrawer.closeDrawer(Gravity.LEFT);
            startViewer(book_data);
        }
        else			// レンタル期限をオーバーしている場合
        {
            Log.d(TAG,"limit over:"+now_time+">"+rental_time);
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
            builder.setTitle(R.string.pg_dialog_confirm);
            builder.setMessage(this.getString(R.string.pg_dialog_limit_over, book_data.getTitle(),book_data.getRentalEndDev()));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {

                        }});
            bookshelf_alertDlg = builder.create();
            bookshelf_alertDlg.show();
            Resources res = getResources();
            int dividerId = res.getIdentifier("titleDivider", "id", "android");
            View divider = bookshelf_alertDlg.findViewById(dividerId);
            if (divider != null) divider.setBackgroundColor(res.getColor(R.color.renta_primary));
        }
    }
    


	/**
	 * PapyViewerManager handles the launch.
	 */
	private void startViewer(BookData book_data)									// ビューアを起動する
	{
		Log.d(TAG,"startViewer:id="+book_data.getPrdID());

		PapyViewerManager papy_viewer_manager= new PapyViewerManager();
		papy_viewer_manager.startViewer(this,book_data);
	}

   /**
    * One listener class serves all header, edit and footer buttons, dispatching on view ID. The
    * help, shop, cloud and settings buttons open the web viewer directly, without the confirmation
    * used by drawer items.
    */
   private class ShelfButtonClickListener implements View.OnClickListener
    {
    @Override
    public void onClick(View v) 
    {
    	if(v.getId()==R.id.ShelfButton_title)		// 書架名ボタン　書架リスト表示
    	{
            // Same target as the drawer's shelf-list item; the returned sort number is applied in
            // onResume.
            ShelfData s_data=book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
            Intent intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
            intent.putExtra("shelf_id",s_data.getShelfNo());
            startActivityForResult(intent,REQUEST_CODE_SHELF_LIST);
    	}
    	else if(v.getId()==R.id.ShelfButton_help)		// ヘルプボタン
    	{
            Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
            intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_HELP);
            startActivity(intent);
    	}
    	else if(v.getId()==R.id.ShelfButton_booklist)		// 書籍リストボタン
    	{
    		Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
    		startActivity(intent);
    	}
    	else if(v.getId()==R.id.ShelfButton_edit)		// 編集モードボタン
    	{
    		changeEditMode(true);
    	}
    	else if(v.getId()==R.id.ShelfButton_lmenue)	// 左メニューボタン
    	{
    		mDrawer.openDrawer(Gravity.LEFT);
    	}
    	else if(v.getId()==R.id.ShelfButton_dlcancel)	// ダウンロードキャンセルボタン
    	{
    		// Passes dl_prd_id, the product last reported by a broadcast or found on resume.
    		startDLCancelCheckDialog(dl_prd_id);			// ﾀﾞｳﾝﾛｰﾄﾞｷｬﾝｾﾙﾀﾞｲｱﾛｸﾞ表示（ﾀﾞｳﾝﾛｰﾄﾞｷｬﾝｾﾙ指示など）
    	}
    	else if(v.getId()==R.id.BookShelf_Button_edit_back)	// 編集時の戻るボタン
    	{
    		changeEditMode(false);
    	}
    	else if(v.getId()==R.id.BookShelf_Button_edit_move)	// 編集時の移動ボタン
    	{
    		moveItems();
    	}
    	else if(v.getId()==R.id.BookShelf_Button_edit_delete)	// 編集時の削除ボタン
    	{
    		startDeleteCheckDialog();
    	}
    	else if(v.getId()==R.id.menue_shop_button)	// ショップタブ
    	{
            Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
            intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
            startActivity(intent);
    	}
    	else if(v.getId()==R.id.menue_cloud_button)	// クラウドボタン
    	{
            Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
            intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
            startActivity(intent);
    	}
    	else if(v.getId()==R.id.menue_setting_button)	// 設定タブ
        {
            Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
            intent.putExtra("URL_CODE",WebViewerPapyless.WEB_VIEW_URL_CODE_MYPAGE);
            startActivity(intent);
        }
        else if(v.getId()==R.id.BookShelf_Button_bottom_finish_edit)	// 編集完了ボタン
        {
            changeEditMode(false);
        }
    }
   }

 // 左メニュー用クラス

private static final int LMENUE_BAR1=0;
	/**
	 * Row kinds, used for both type (click routing) and show_type (layout): LMENUE_BAR1 headings,
	 * LMENUE_INTENT screens, LMENUE_FUNC actions and LMENUE_BOOK history books.
	 */
	private static final int LMENUE_INTENT=1;
	private static final int LMENUE_FUNC=2;
	private static final int LMENUE_BOOK=3;

	/**
	 * Menu item IDs matched in the drawer click switch; every heading shares LMENUE_ID_BAR.
	 */
	private static final int LMENUE_ID_BAR=0;
	private static final int LMENUE_ID_SHELF_EDIT=18;
	private static final int LMENUE_ID_BOOKLIST=1;
	private static final int LMENUE_ID_SHELFLIST=2;
	private static final int LMENUE_ID_SHOWHELP=3;
	private static final int LMENUE_ID_SHOP=4;
	private static final int LMENUE_ID_RENT=5;
	private static final int LMENUE_ID_FREE=6;
	private static final int LMENUE_ID_SHELF=7;
	private static final int LMENUE_ID_SETTINGS=8;
	private static final int LMENUE_ID_END=9;
	private static final int LMENUE_ID_BOOK=10;
	private static final int LMENUE_ID_BOOKNONE=11;
	private static final int LMENUE_ID_READ_CLEAR=12;
	private static final int LMENUE_ID_LOGIN=13;
	private static final int LMENUE_ID_JOIN=14;
	private static final int LMENUE_ID_WEBHELP=15;
	private static final int LMENUE_ID_SUPPORT=16;
	private static final int LMENUE_ID_ABOUTAPP=17;
	private static final int LMENUE_ID_POINT_HELP=22;
	private static final int LMENUE_ID_POINT_BUY=23;


	private static final int LMENUE_ID_SETTOP=19;



	/**
	 * Renders drawer rows from LeftMenueData using a view holder. The resource argument is
	 * ignored, because getView inflates its own row layout.
	 */
	public class LeftMenueAdaptor  extends ArrayAdapter<LeftMenueData>
    {
        private LayoutInflater inflater;
        ArrayList<LeftMenueData> items;

        public LeftMenueAdaptor(Context context, int resource, ArrayList<LeftMenueData> object)
        {
            // textViewResourceId は使われないので0
            super(context, 0, object);
            items = object;
            inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LeftMenueData item = null;

            if(items == null || items.size() < position)
            {

            }
            else
            {
                item = items.get(position);
            }

            LeftMenueViewholder holder;

            // A recycled row is reused only if it carries a holder; otherwise a new row is
            // inflated and tagged.
            if(convertView == null || convertView.getTag() == null)
            {
                holder = new LeftMenueViewholder();
                convertView = inflater.inflate(R.layout.listview_col_leftmenue, null);
                holder.menue_text_layout= (LinearLayout)convertView.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
                holder.menue_bar=(LinearLayout)convertView.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_bar);

                holder.menue_bar_text=(TextView)convertView.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
                holder.menue_text=(TextView)convertView.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);
                holder.menue_text_name=(TextView)convertView.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
                holder.menue_img=(ImageView)convertView.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);
                convertView.setTag(holder);
            }
            else
            {
                holder = (LeftMenueViewholder)convertView.getTag();
            }

            int type=0;
            String name_id="";
            int menue_id=0;
            String img_name="";

            if(items != null && items.size() >= position)
            {
                // The name is written into all three text views, and show_type below decides which
                // one is visible.
                holder.menue_text_name.setText(item.menue_name);
                holder.menue_text.setText(item.menue_name);
                holder.menue_bar_text.setText(item.menue_name);
                if((item.img_name.length())>0)
                {
                    img_name=item.img_name;
                }
                type=item.type;
                name_id=item.id;
                menue_id=item.menue_id;
            }

            // Without an image name, history book rows load a cover file named after the product
            // ID plus .jpg from app-private files, falling back to a placeholder. All other rows
            // hide the image.
            if(img_name.length()<1)
            {
                if(type==LMENUE_BOOK&&menue_id!=LMENUE_ID_BOOKNONE)
                {
                    holder.menue_img.setVisibility(View.VISIBLE);
                    String book_img_name=name_id+".jpg";
                    File book_file = getContext().getFileStreamPath(book_img_name);
                    if (book_file.exists() == true)
                    {
                        try
                        {
                            InputStream is = getContext().openFileInput(book_img_name);
                            Bitmap book_bitmap = BitmapFactory.decodeStream(is);
                            holder.menue_img.setImageBitmap(book_bitmap);
                            is.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.d(TAG,"cover="+book_img_name+"is not exists");
                        Resources res =convertView.getContext().getResources();
                        Drawable dImage = res.getDrawable(R.drawable.papy_image_noimage);
                        holder.menue_img.setImageDrawable(dImage);
                    }
                }
                else
                {
                    holder.menue_img.setVisibility(View.GONE);
                }
            }
            else
            {
                // A named image is resolved as a drawable resource in this package. An unknown
                // name gives ID 0, which leaves the image view showing whatever it held before.
                holder.menue_img.setVisibility(View.VISIBLE);
                int drawableId = getResources().getIdentifier(img_name, "drawable", getPackageName());
                if (drawableId != 0)
                {
                    holder.menue_img.setImageResource(drawableId);
                }
            }

            // Headings show the bar layout, LMENUE_INTENT rows show the name layout, and any other
            // value shows the plain text view.
            if(item!=null)
            {
                if(item.show_type==LMENUE_BAR1)
                {
                    holder.menue_bar.setVisibility(View.VISIBLE);
                    holder.menue_text_layout.setVisibility(View.GONE);
                    holder.menue_text.setVisibility(View.GONE);
                }
                else if(item.show_type==LMENUE_INTENT)
                {
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.VISIBLE);
                    holder.menue_text.setVisibility(View.GONE);
                }
                else		// LMENUE_FUNC
                {
                    holder.menue_bar.setVisibility(View.GONE);
                    holder.menue_text_layout.setVisibility(View.GONE);
                    holder.menue_text.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Rows with can_touch false, such as headings and the no-history hint, are disabled, so
         * ListView does not deliver clicks for them.
         */
        @Override
        public boolean isEnabled(int position)
        {
            LeftMenueData item = this.getItem(position);

            return item.can_touch;
        }
    }

	/**
	 * One drawer row; these are built only in setLeftMenue.
	 */
	private static class LeftMenueData
    {
        int type;								// メニュー項目の種別(見出し、画面遷移、機能、本)
        String id;								// 選択された場合などのパラメータ（主に本ID）
        String menue_name;						// メニュー表示項目名
        String img_name;						// イメージ表示
        int menue_id;
        int show_type;
        boolean can_touch;

        private LeftMenueData(int type, int menue_id, String id, String menue_name,String img_name,int show_type,boolean can_touch)
        {
           this.type=type;
           this.id=id;
           this.menue_name=menue_name;
           this.img_name=img_name;
           this.menue_id=menue_id;
           this.show_type=show_type;
           this.can_touch=can_touch;
        }
    }
	
	/**
	 * Cached child views of a drawer row, stored as the row's tag.
	 */
	private static class LeftMenueViewholder
    {
        LinearLayout menue_text_layout;
        LinearLayout menue_bar;
        TextView menue_bar_text;
        TextView menue_text;
        TextView menue_text_name;
        ImageView menue_img;
    }

    /**
     * A ViewPager that ignores swipes while flg_paging is false. Touches still reach its children,
     * because interception returns false.
     */
    private static class BookshelfViewPager extends ViewPager
    {
        public BookshelfViewPager(Context context)
        {
            super(context);
        }

        public BookshelfViewPager(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            return flg_paging ? super.onInterceptTouchEvent(ev) : false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Edge flags are cleared before the event reaches ViewPager.
            ev.setEdgeFlags(0);
            return flg_paging ? super.onTouchEvent(ev) : false;
        }
    }
}
