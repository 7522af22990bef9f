/*
 * Downloads one book per request on the IntentService worker thread and reports progress and
 * errors by broadcasting Intents on the action that the request carried. onHandleIntent checks the
 * download URL, then POSTs for the book's metadata, turns the reply into a BookData, fetches the
 * page index and checks free space, records the book in the database and user data, and then
 * downloads the cover and the content file into app-private storage. The two HTTP helpers share
 * one CookieManager per request, installed as the default handler, so cookies from the metadata
 * reply go with the later index and file requests. Instance fields (book id, index maps, sizes,
 * the error-sent flag) are reset for each request and read by the helpers. Any failure goes
 * through DLerror, which removes the partial book and sends at most one error broadcast unless the
 * flag is cleared first.
 */
package com.alteza.en_app.data.download;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.alteza.en_app.common.PapyUserData;
import com.alteza.en_app.common.PapyUserDataManager;
import com.alteza.en_app.common.PapylessCommClass;
import com.alteza.en_app.data.PapyDataManager;
import com.alteza.en_app.data.bookdata.BookData;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.data.track.TrackLogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DLContentsIntentService  extends IntentService {
    private static final String TAG = DLContentsIntentService.class.getSimpleName();

    /**
     * Broadcast action for every progress, size and error Intent, taken from each request's
     * "action" extra; replies go nowhere useful until it has been read.
     */
    private String mAction;

    /**
     * Request extras: the download URL, the free storage in bytes (converted to MB in
     * onHandleIntent), and the action used for replies.
     */
    public static final String INTENT_KEY_DL_URL = "dl_url";
    public static final String INTENT_KEY_FREE_SIZE = "free_size";
    public static final String INTENT_KEY_ACTION = "action";
    /**
     * Reply extras: receivers tell the kind of message apart by res_type, and read the book id,
     * sizes or error type alongside it.
     */
    public static final String RESPONSE_RESULT_KEY = "result";
    public static final String RESPONSE_RESULT_OK = "OK";
    public static final String RESPONSE_RESULT_NG = "NG";
    public static final String RESPONSE_ERR_TYPE = "err_type";
    public static final String RESPONSE_TYPE_KEY = "res_type";
    public static final String RESPONSE_TYPE_ERROR = "error";
    public static final String RESPONSE_TYPE_BIBLIO = "biblio";
    public static final String RESPONSE_TYPE_COVER = "cover";
    public static final String RESPONSE_TYPE_INDEX = "page_index";
    public static final String RESPONSE_TYPE_CONTENTS = "contents";

    public static final String RESPONSE_PRDID = "prd_id";
    public static final String RESPONSE_CON_SIZE = "contents_size";
    public static final String RESPONSE_SAVED_SIZE = "saved_size";

    /**
     * Minimum free space, in MB, that must remain after subtracting the content size taken from
     * the index; below it the download fails with ERR_NO_SIZE.
     */
    private static final int ROW_FREE_MEMORY_MB = 5;

    /**
     * Created fresh for each request in onHandleIntent and set as the process-wide default
     * CookieHandler before every HTTP call, so the calls made for one book share cookies.
     */
    CookieManager main_cookie_manager = null;


    /**
     * Index entry name mapped to a map holding its "start" and "end" values, filled by
     * getBookIndexData.
     */
    private HashMap<String,HashMap> idxHash;
    /**
     * One-based line position in the index file mapped to the entry name on that line; skipped
     * lines leave gaps in the keys.
     */
    private HashMap<Integer,String> pageHash;
    /**
     * Number of lines in the index reply, including lines skipped for having fewer than three
     * fields.
     */
    private int max_page = 0;
    /**
     * Sum of the "end" field of every index line; the space check and the progress broadcasts
     * treat it as the total size in bytes.
     */
    private long contents_size_long = 0;
    /**
     * Bytes written so far for the file being downloaded; reset at the start of each attempt.
     */
    private long saved_size_long = 0;

    /**
     * Book id taken from the URL path; it names the .idx, cover and content files and is the id
     * sent in error broadcasts.
     */
    private String prd_id = "";
    /**
     * Set once an error has been broadcast so that later DLerror calls in the same request still
     * clean up but stay silent.
     */
    private boolean flg_error_send = false;

    /**
     * ダウンロードエラーの種類
     */
    public static final int ERR_NO_SIZE = 1;	//ローカルの空き容量不足
    public static final int ERR_NO_OTHER = 2;	//その他のエラー
    public static final int ERR_DL_EPUB = 3;	//EPUBのダウンロード要求時

    /**
     * Public no-argument constructor that Android uses to create the service; the string only
     * names the worker thread.
     */
    public DLContentsIntentService() {
        super("DLContentsIntentSevice");
        Log.d(TAG, "const1");
    }

    public DLContentsIntentService(String name) {
        super(name);
        Log.d(TAG, "const0"+":"+name);
    }
    /**
     * IntentServiceのメソッド
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The URL is used without a null check, so a request without this extra fails at the first
        // indexOf.
        String dl_url = intent.getStringExtra(INTENT_KEY_DL_URL);

        long tmp_mem = intent.getLongExtra(INTENT_KEY_FREE_SIZE, 0);
        // Bytes to MB with integer division, e.g. 104857600 becomes 100; a missing extra gives 0,
        // which later turns the space check off.
        long free_mem = tmp_mem / 1024/ 1024;
        Log.d(TAG, "free_mem = " + free_mem);

        mAction = intent.getStringExtra(INTENT_KEY_ACTION);

        // IntentService handles intents one at a time on its worker thread, and this instance
        // state is shared between them, so the book id, the error flag and the maps are reset for every intent.
        prd_id = "";
        flg_error_send = false;

        String server = "";
        String be_path = "";
        String user_id = "";

        idxHash = new HashMap<String, HashMap>();
        pageHash = new HashMap<Integer, String>();

        Log.d(TAG, "dl_url="+dl_url);

        boolean eb_flg = false;
        String load_path_str = "";
        String load_server_str = "";

        // The URL must contain "/sc", "/view_pack" and a query; otherwise the request ends with
        // ERR_NO_OTHER and an empty book id.
        if(dl_url.indexOf("/sc")!=-1 && dl_url.indexOf("/view_pack")!=-1 && dl_url.indexOf("?")!=-1){
            load_server_str = dl_url.substring(dl_url.indexOf("//")+2,dl_url.indexOf("/sc"));
            load_path_str = dl_url.substring(dl_url.indexOf(load_server_str)+load_server_str.length(),dl_url.indexOf("?"));

            Log.d(TAG, "dl_server="+load_server_str);
            Log.d(TAG, "dl_path="+load_path_str);
            // The leading "/" makes element 0 empty, so that path splits into 9 parts: "sc" at 1,
            // book id "P1" at 4, user id "U1" at 6 and "index.cgi" at 8.
            String[] path_array = load_path_str.split("/");
            Log.d(TAG, "path_array.length="+path_array.length);
            if(path_array.length<9){
                eb_flg = false;
            }else{
                String prdid_str = path_array[4];
                String userid_str = path_array[6];
                String file_str = path_array[8];

                Log.d(TAG, "path_array="+path_array[0]+","+path_array[1]+","+path_array[2]+","+path_array[3]+","+path_array[4]+","+path_array[5]+","+path_array[6]+","+path_array[7]+","+path_array[8]);

                // Each of the three checks logs its own error; only when all pass are the book id,
                // server, path and user id kept.
                if(isServiceHost(load_server_str)){
                }else{
                    Log.e(TAG, "DL_URL error 2");

                }
                if(!path_array[1].equals("sc")){
                    Log.e(TAG, "DL_URL error 3");

                }
                if(!file_str.equals("index.cgi")){
                    Log.e(TAG, "DL_URL error 5");

                }
                if(isServiceHost(load_server_str) && path_array[1].equals("sc") && file_str.equals("index.cgi")){
                    prd_id = prdid_str;
                    server = load_server_str;
                    be_path = load_path_str;
                    user_id = userid_str;
                    eb_flg = true;
                }else{
                    eb_flg = false;
                }
            }
        }else{
            Log.e(TAG, "URL is wrong:"+dl_url);
            eb_flg = false;
        }

        // Later steps run only while continue_flg stays true; each failure calls DLerror, which
        // removes anything stored for this book and broadcasts the error type.
        if(eb_flg){
            this.main_cookie_manager = new CookieManager();

            // Returns null when the request failed or the reply had fewer than ten fields, which
            // ends the download with ERR_NO_OTHER.
            HashMap<String, String> hm = this.getBookBiblioInfo(server, be_path, user_id);
            BookData book_data = null;
            boolean continue_flg = false;
            if(hm!=null){
                continue_flg = true;
                book_data = this.setBookData(hm, user_id);
                // EPUB books are refused here with ERR_DL_EPUB; clearing the flag just before
                // makes sure this error is broadcast.
                if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                    continue_flg = false;
                    flg_error_send = false;
                    this.DLerror(prd_id,ERR_DL_EPUB);
                }
                Log.d(TAG, "book_data_title=" + book_data.getTitle());
                Log.d(TAG, "book_data_pageMax=" + book_data.getPageMax());
                Log.d(TAG, "book_data_registDate=" + book_data.getRegistDate());
                Log.d(TAG, "book_data_limit=" + book_data.getRentalEndJST());

                // Writes a track log entry whose code depends on whether the book is EPUB; this
                // runs for refused EPUB books too.
                if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                    TrackLogManager.writeTrackLog(this.getApplicationContext(), 3,book_data.getPrdID());
                }else{
                    TrackLogManager.writeTrackLog(this.getApplicationContext(), 2,book_data.getPrdID());
                }
            }else{
                continue_flg = false;
                this.DLerror(prd_id,ERR_NO_OTHER);
            }


            if(continue_flg){
                // Fails when the metadata has no index URL, the index request fails or the index
                // reply carries an error code.
                continue_flg = this.getBookIndexData(hm,book_data);
                if(continue_flg){
                    // The check runs only when the caller sent a positive free size: with 100 MB
                    // free and 97 MB of content, 3 is below 5 and the download stops with
                    // ERR_NO_SIZE.
                    if(free_mem > 0){

                    Log.d(TAG,"free_mem:"+free_mem+"<"+ROW_FREE_MEMORY_MB);
                        if((free_mem - (contents_size_long / 1024 /1024)) < ROW_FREE_MEMORY_MB){
                            continue_flg = false;
                            flg_error_send = false;
                            this.DLerror(prd_id,ERR_NO_SIZE);
                        }else{
                            // Either way the check does not fail, an INDEX success broadcast
                            // follows before the book is stored.
                            this.bloadProgress(book_data.getPrdID(),RESPONSE_TYPE_INDEX,true);
                        }
                    }else{
                        this.bloadProgress(book_data.getPrdID(),RESPONSE_TYPE_INDEX,true);
                    }

                }else{
                    Log.e(TAG, "getBookIndexData error");
                    this.DLerror(prd_id,ERR_NO_OTHER);
                    continue_flg = false;
                }
            }

            if(continue_flg){
                Log.d(TAG, "page_num="+book_data.getPageMax());
                // Stores the book row, including the page count taken from the index rather than
                // from the metadata.
                PapyDBAdapter pdb_adap = new PapyDBAdapter(this);
                pdb_adap.open();
                pdb_adap.setNewBookData(book_data.getPrdID(),book_data.getTitle(),book_data.getExt(),book_data.getOpenlr(),book_data.getPageMax(),book_data.getdescription(),book_data.getUserID(),1, book_data.getRentalEndJST());
                pdb_adap.close();

                //ユーザーデータ更新
                PapyUserData user_data =  PapyUserDataManager.getUserData(this);
                // Makes this book's user id the latest one saved in the user data, writing only
                // when it differs.
                if(!user_data.getLatestUserID().equals(book_data.getUserID())){
                    Log.d(TAG, "over write luid:"+user_data.getLatestUserID()+"to"+book_data.getUserID());
                    user_data.setLatestUserID(book_data.getUserID());
                    PapyUserDataManager.saveUserData(this, user_data);
                }
            }

            if(continue_flg){
                Log.d(TAG, "save new book list"+book_data.getPrdID());
                // Passes the book id to saveNewBookData and saveNowDLBookData before any file
                // content is fetched.
                PapyDataManager mng = new PapyDataManager();
                mng.saveNewBookData(this,book_data.getPrdID());
                mng.saveNowDLBookData(this,book_data.getPrdID());
            }

            if(continue_flg){
                // A failed cover download does not stop the book: both branches broadcast the
                // COVER step as successful and continue_flg is left unchanged.
                if(this.getBookCoverData(hm, book_data)){
                    this.bloadProgress(book_data.getPrdID(), DLContentsIntentService.RESPONSE_TYPE_COVER, true);
                }else{
                    Log.e(TAG,"getBookCoverData error");
                    this.bloadProgress(book_data.getPrdID(), DLContentsIntentService.RESPONSE_TYPE_COVER, true);
                }
            }
            if(continue_flg){
                // Succeeds only when the content file exists after a complete download; on success
                // a track log entry is written with a code chosen by extension.
                continue_flg = this.getBookRes(hm, book_data);
                if(continue_flg){
                    if(book_data.getExt().equals("epub") || book_data.getExt().equals("epubx")){
                        TrackLogManager.writeTrackLog(this.getApplicationContext(), 7,book_data.getPrdID());
                    }else{
                        TrackLogManager.writeTrackLog(this.getApplicationContext(), 6,book_data.getPrdID());
                    }
                }else{
                    Log.e(TAG,"getBookRes error");
                    this.DLerror(prd_id,ERR_NO_OTHER);
                }
            }
        }else{
            Log.e(TAG, "DL URL error");
            this.DLerror(prd_id,ERR_NO_OTHER);
        }
    }

    /**
     * A single leading "/" is dropped. A
     * port after ":" must be all digits or empty. The host may only contain letters, digits, "."
     * and "-", and it matches a listed domain exactly or as a subdomain. The "." prefix means a
     * name like "xpapy.co.jp" does not match.
     */
    private static boolean isServiceHost(String server){
        String host = server.startsWith("/") ? server.substring(1) : server;
        int colon = host.indexOf(':');
        if(colon != -1){
            if(!host.substring(colon + 1).matches("\\d*")){
                return false;
            }
            host = host.substring(0, colon);
        }
        if(!host.matches("[A-Za-z0-9.-]+")){
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String[] domains = {"ebookbank.jp", "papy.co.jp", "alteza.com"};
        for(String domain : domains){
            if(host.equals(domain) || host.endsWith("." + domain)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Drops the index maps so they can be collected after the service stops.
        idxHash = null;
        pageHash = null;
        System.gc();
    }






    /**
     * POSTs "appact=dl" to the book's path on its server and parses the tab-and-comma reply; an
     * IOException leaves the reply null, which gives an empty map and a null result.
     */
    private HashMap<String, String> getBookBiblioInfo(String server, String be_path_str, String user_id){
        HashMap<String, String> ret_hash = null;

        Log.d(TAG,"server="+server+",path="+be_path_str);
        String str = null;
        try {
            str = getBookData(server,be_path_str,"appact=dl","","text");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ret_hash = splitResponseData(str);
        if(ret_hash.isEmpty()){
            return null;
        }else if(ret_hash.size()<10){
            if(ret_hash.containsKey("code")){
                String errcode = ret_hash.get("code");
            }
            if(ret_hash.containsKey("message")){
                String message = ret_hash.get("message");
            }
            return null;
        }else{
            return ret_hash;
        }
    }

    /**
     * Broadcasts BIBLIO as failed when the metadata has no "url_idx", otherwise as successful
     * before the index is fetched.
     */
    private boolean getBookIndexData( HashMap<String, String>  book_bibli_hash, BookData book_data){
        if(book_bibli_hash.get("url_idx")==null){
            this.bloadProgress(book_data.getPrdID(),RESPONSE_TYPE_BIBLIO,false);
            Log.e(TAG, "no_idx_url_data");
            return false;
        }else{
            this.bloadProgress(book_data.getPrdID(),RESPONSE_TYPE_BIBLIO,true);

            String get_idx_url = book_bibli_hash.get("url_idx");
            String url_str = get_idx_url.replaceFirst("https://", "");
            String[] tmp = url_str.split("/");
            // host part of the index URL
            String server = tmp[0];
            String get_idx_str = url_str.replaceFirst(server, "");
            Log.d(TAG, "get_idx_str="+get_idx_str+",srv="+server);
            String return_str = "";
            String str = "";
            try {
                str = getBookData(server,get_idx_str,"","","text");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if(str == null){
                return false;
            }

            String file_index[] = str.split("\n");
            // The page count is the raw line count, so a blank or short line still counts as a
            // page.
            this.max_page = file_index.length;

            Log.d(TAG, "page_num="+max_page);
            book_data.setPageMax(max_page);

            contents_size_long = 0;
            // Each usable line is "name,start,end"; lines with fewer than three fields are skipped
            // but still use up a page number.
            for (int i = 0; i < file_index.length; i++) {
                String line_data[] = file_index[i].split(",");
                if(line_data.length>=3){
                    // A line starting with "code" or "Code" means the server sent an error instead
                    // of an index, and nothing is written to the .idx file.
                    if(line_data[0].startsWith("code") || line_data[0].startsWith("Code")){
                        // the server answered with an error code instead of an index
                        return false;
                    }else{
                        return_str += file_index[i]+"\n";

                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("start",line_data[1]);
                        hm.put("end",line_data[2]);
                        // The "end" value is added straight to the total, so "p1,0,2048" and
                        // "p2,2048,4096" give 6144.
                        int end = Integer.parseInt(line_data[2]);
                        contents_size_long = contents_size_long + end;

                        idxHash.put(line_data[0],hm);
                        pageHash.put(i + 1,line_data[0]);
                    }
                }
            }
            try {
                // Saves only the accepted lines, each ending in "\n", as <book id>.idx in
                // app-private storage; a write failure is logged and the method still returns
                // true.
                FileOutputStream fos = openFileOutput(prd_id+".idx", MODE_PRIVATE);
                OutputStreamWriter osWriter = new OutputStreamWriter(fos);
                osWriter.write(return_str);
                osWriter.flush();
                osWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "size="+contents_size_long);
        return true;
    }


    /**
     * Downloads the "image" URL by GET into <book id>.jpg and returns true once the download
     * reports a file name, whether or not the file is found afterwards.
     */
    private boolean getBookCoverData( HashMap<String, String>  book_bibli_hash, BookData book_data){
        String cover_jpg_str = "";
        if(book_bibli_hash.containsKey("image")){
            cover_jpg_str = book_bibli_hash.get("image");
            String url_str = cover_jpg_str.replaceFirst("https://", "");
            String[] tmp = url_str.split("/");
            String server = tmp[0];
            String get_img_str = url_str.replaceFirst(server, "");
            Log.d(TAG, "get_img_str="+get_img_str+",srv="+server);

            String str = null;
            try {
                str = getBookContents(server,get_img_str,"","","cover");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if(str == null){
                Log.e(TAG, "DL cover file error(1)");
                return false;
            }else{
                Log.d(TAG, "cover_file_name="+str);
                File file = getFileStreamPath(str);

                if(file.exists()){
                    Log.d(TAG, "cover file_exists");
                    return true;
                }else{
                    Log.e(TAG, "cover file_no_exists");
                    return true;
                }
            }
        }else{
            Log.e(TAG, "cover image can not DL");
            return false;
        }
    }

    /**
     * Downloads the "url_dat" URL into a file whose extension comes from the book's ext, and
     * returns true only if that file exists afterwards.
     */
    private boolean getBookRes( HashMap<String, String>  book_bibli_hash, BookData book_data){
        boolean continue_flg = true;

        String get_dat_url = "";
        get_dat_url = book_bibli_hash.get("url_dat");
        String url_str = get_dat_url.replaceFirst("https://", "");
        String[] tmp = url_str.split("/");
        String server = tmp[0];
        String get_dat_str = url_str.replaceFirst(server, "");
        Log.d(TAG, "get_dat_str="+get_dat_str+",srv="+server);
        // Reset before the transfer so the first progress broadcast counts from zero.
        saved_size_long = 0;
        String str = null;
        try {
            str = getBookContents(server,get_dat_str,"","","contents_"+book_data.getExt());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        if(str == null){
            continue_flg = false;
            Log.e(TAG, "DL res file error(1)");
        }else{
            File file = getFileStreamPath(str);
            if(file.exists()){
                Log.d(TAG, "contents_file_is_exists_"+str);
                continue_flg = true;
            }else{
                Log.e(TAG, "contents_file_is_not_exists_"+str);
                continue_flg = false;
            }

        }
        return continue_flg;
    }

    /**
     * Makes up to three POST attempts, waiting 1 s before the second and 2 s before the third; it
     * returns the body on the first 200 or 201 reply with at least one line, and null after three
     * empty or non-success replies.
     */
    private String getBookData(String server, String be_path_str, String post_data, String range,String type) throws IOException {
        String return_str = null;
        // Installs this request's cookie manager as the default so that HttpURLConnection sends
        // and stores cookies through it.
        CookieHandler.setDefault(this.main_cookie_manager);
        for(int count = 0; count < 3 ; count++){
            if(0 < count) {
                try {
                    Thread.sleep(1000 * count);
                } catch (InterruptedException e2) {
                    Log.e(TAG, "retry sleep error");
                    // An interrupt during the wait ends the retries and returns whatever was read
                    // so far, which is null here.
                    break;
                }
            }
            String get_bibli_url_str = "https://"+server+be_path_str;
            Log.e(TAG, "url_data="+get_bibli_url_str);
            URL url = null;
            HttpURLConnection con = null;
            try {
                url = new URL( get_bibli_url_str );
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // Identifies the app with its client name and version name on every request.
            con.setRequestProperty("User-Agent", PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME);

            if(range.length() > 0){
                con.setRequestProperty("Range", range);
            }

            InputStream in = null;
            String body = null;
            try {
                // The output stream is opened and closed even with an empty body, so each call is
                // a POST with no content unless post_data is given.
                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());

                if(0 < post_data.length() ){
                    out.write(post_data);
                }
                out.close();

//              ステータスコードでエラー
                int stat_code = con.getResponseCode();

                if (stat_code == HttpURLConnection.HTTP_OK ||  stat_code == HttpURLConnection.HTTP_CREATED){
                    in = con.getInputStream();

                    StringBuffer response=new StringBuffer();
                    // The body is read as UTF-8 line by line and each line is re-ended with "\n",
                    // so "\r\n" endings become "\n".
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    int i=0;
                    while(true){
                        //読み込んだ文字列を書き出す
                        String line = bufferedReader.readLine();
                        if(line!=null){
                            Log.e(TAG,"idx_response="+line);
                            response.append(line+"\n");
                            i++;
                        }else{
                            break;
                        }
                    }
                    if(i<1){
                        Log.w("TAG", "＠getBookData body is null");
                        return_str = null;
                    }else{
                        body = response.toString();
                        return_str = body;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O error during the exchange returns null at once without further retries; a
                // non-success status instead falls through to the next attempt.
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                if (in != null) {
                    in.close();
                }
            }
        }
        return return_str;
    }


    /**
     * Downloads one file into app-private storage under the book id and returns its name, or null
     * when no attempt completed.
     */
    private String getBookContents(String server, String be_path_str, String post_data,String range,String type) throws IOException {

        CookieHandler.setDefault(this.main_cookie_manager);
        // With book id "P1": "cover" writes P1.jpg, "contents_jpg" writes P1.res, and any other
        // type, such as "contents_epubx", writes P1.epubx.
        String file_ext = type.equals("contents_jpg") ? ".res" : ".epubx";
        String type_ext = type.equals("cover") ? ".jpg" : file_ext;
        String file_name = this.prd_id+type_ext;
        Log.e(TAG, "file_name="+file_name);
        boolean down_res_f = false;
        for(int count = 0; count < 3 ; count++){
            if(0 < count) {
                try {
                    Thread.sleep(1000 * count);
                } catch (InterruptedException e2) {
                    Log.e(TAG, "retry sleep error");
                    break;
                }
            }
            String file_dl_url_str = "https://"+server+be_path_str;
            Log.e(TAG, "file_dl_url=https://"+server+be_path_str);
            URL url = null;
            HttpURLConnection con = null;

            try {
                url = new URL( file_dl_url_str );

                con = (HttpURLConnection) url.openConnection();
                // Cover images are fetched by GET with no body; content files by POST.
                if(!type.equals("cover")){
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                }else{
                    con.setRequestMethod("GET");
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return null;
            } catch (ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            con.setRequestProperty("User-Agent",PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME);

            if(range.length() > 0){
                con.setRequestProperty("Range", range);
            }

            InputStream in = null;
            BufferedOutputStream bos = null;
            try{
                if(!type.equals("cover")){
                    OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                    if(0 < post_data.length() ){
                        out.write(post_data);
                    }
                    out.close();
                }

//              ステータスコードでエラー
                int stat_code = con.getResponseCode();
                if (stat_code == HttpURLConnection.HTTP_OK){
                    // checkDLContinue is asked before the stream is opened and before each chunk
                    // is written; a false answer before reading ends all attempts at once.
                    if(checkDLContinue(prd_id)){
                        in = con.getInputStream();
                        // バッファ
                        BufferedInputStream  bis = new BufferedInputStream(in, 10 * 1024);
                        // MODE_PRIVATE truncates an existing file, so a retry starts this file
                        // over rather than appending to it, and the saved size with it.
                        bos = new BufferedOutputStream(openFileOutput(file_name, MODE_PRIVATE  ), 10 *1024);
                        saved_size_long = 0;

                        byte[] buffer = new byte[10 *1024];
                        int read;
                        while (true) {
                            read = bis.read(buffer);
                            if(-1 == read ) {
                                break;
                            }else{
                                if(checkDLContinue(prd_id)){
                                    bos.write( buffer, 0, read );
                                    saved_size_long = saved_size_long + read;
                                    // Progress is broadcast after each chunk of at most 10 KiB
                                    // only for content files, pairing the index total with the
                                    // bytes saved so far.
                                    if(type.equals("contents_jpg") || type.equals("contents_epub") || type.equals("contents_epubx")){
                                        bloadProgressData(prd_id, contents_size_long,saved_size_long);
                                    }
                                }else{
                                    Log.e(TAG,"ERROR:DL is stopped(1):"+prd_id);
                                    down_res_f = false;
                                    break;
                                }
                            }
                        }
                        bos.flush();
                        bos.close();
                        bis.close();

                        // Only a body read to its end counts; a stop breaks off before it.
                        down_res_f = (read == -1);
                    }else{
                        Log.e(TAG,"ERROR:DL is stopped(2):"+prd_id);
                        down_res_f = false;
                        break;
                    }
                } else {
                    Log.w(TAG, "HTTP status error:" + stat_code);
                    down_res_f =  false;
                }
            }catch (IOException e){
                e.printStackTrace();
            } finally {
                if(con != null){
                    // コネクションを開放する
                    con.disconnect();
                }
                if(in != null){
                    // 入力ストリームを閉じる
                    in.close();
                }
                if(bos != null){
                    bos.close();
                }
            }
            if(down_res_f){
                break;
            }
        }

        if(!down_res_f){
            return null;
        }else{
            return file_name;
        }
    }

    /**
     * The type is attached only for BIBLIO, COVER and INDEX; the result is "OK" for true and "NG"
     * for false.
     */
    private void bloadProgress(String prd_id, String type, boolean result){
        Intent intentResprense = new Intent(mAction);
        intentResprense.putExtra(RESPONSE_PRDID,prd_id);
        if( type.equals(RESPONSE_TYPE_BIBLIO) || type.equals(RESPONSE_TYPE_COVER) || type.equals(RESPONSE_TYPE_INDEX)){
            intentResprense.putExtra(RESPONSE_TYPE_KEY, type);
        }
        if( result ){
            intentResprense.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
        }else{
            intentResprense.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_NG);
        }
        sendBroadcast(intentResprense);
    }

    /**
     * Reports content progress with the index total and the bytes saved so far, e.g. 6144 and 2048
     * after one 2048-byte chunk.
     */
    private void bloadProgressData(String prd_id,long contents_size_long,long saved_size_long){
        Intent intentResprense = new Intent(mAction);
        intentResprense.putExtra(RESPONSE_TYPE_KEY, DLContentsIntentService.RESPONSE_TYPE_CONTENTS);
        intentResprense.putExtra(RESPONSE_PRDID,prd_id);
        intentResprense.putExtra(RESPONSE_CON_SIZE,contents_size_long);
        intentResprense.putExtra(RESPONSE_SAVED_SIZE,saved_size_long);
        intentResprense.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
        sendBroadcast(intentResprense);
    }

    /**
     * Asks PapyDataManager through the application context; true only when it answers true.
     */
    private boolean checkDLContinue(String prd_id){
        boolean ret = false;
        PapyDataManager mng = new PapyDataManager();
        if(mng.checkDLContinue(this.getApplicationContext(), prd_id) == true){
            ret =true;
        }
        return ret;
    }

    /**
     * Removes the book through PapyDataManager with the database open for the call, then deletes
     * the .idx file and broadcasts the error; with an empty book id this runs with "" as the id.
     */
    private void DLerror(String prd_id,int error){
        PapyDataManager mng = new PapyDataManager();
        PapyDBAdapter pdb_adap = new PapyDBAdapter(this.getApplicationContext());
        pdb_adap.open();
        mng.deleteBook(this.getApplicationContext(),pdb_adap,prd_id);
        pdb_adap.close();
        deleteFile(prd_id+".idx");	// written before the book row, which deleteBook needs
        bloadDLError(prd_id,error);
    }
    private void bloadDLError(String prd_id, int error){
        // After the first error broadcast later calls send nothing, so the first error of a
        // request is the one receivers see.
        if(!flg_error_send){
            Intent intentResprense = new Intent(mAction);
            intentResprense.putExtra(RESPONSE_TYPE_KEY, RESPONSE_TYPE_ERROR);
            intentResprense.putExtra(RESPONSE_PRDID,prd_id);
            Log.e(TAG,"err:type="+error);
            intentResprense.putExtra(RESPONSE_ERR_TYPE,error);
            intentResprense.putExtra(RESPONSE_RESULT_KEY, RESPONSE_RESULT_OK);
            sendBroadcast(intentResprense);
            flg_error_send = true;
        }
    }

    /**
     * Splits the reply on "," into entries and each entry on a tab into key and value, e.g.
     * "title\tA%20B,ext\tjpg" gives title "A B" and ext "jpg"; entries without a tab are dropped
     * and a repeated key keeps its last value.
     */
    private HashMap<String, String> splitResponseData(String str){
        HashMap<String, String> response_data_hash = new HashMap<String,String>();
        if(str == null){
            return response_data_hash;
        }
        String split_str[] = str.split(",");
        Log.d(TAG, "length="+split_str.length);
        for (int i = 0; i < split_str.length; i++) {
            String line_data[] = split_str[i].split("\t");
            if(line_data.length>1){
                String value_s = line_data[1];
                try {
                    // Values are URL-decoded first, so "+" becomes a space, and then HTML entities
                    // are replaced.
                    value_s = URLDecoder.decode(value_s, "UTF-8");
                    value_s = decodeEntities(value_s);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                response_data_hash.put(line_data[0], value_s);
            }
        }
        return response_data_hash;
    }

    /**
     * Replaces six entity forms in order; because "&amp;" goes first, "&amp;lt;" comes out as "<".
     */
    public String decodeEntities(String str){
        str = str.replaceAll("&amp;", "&");
        str = str.replaceAll("&apos;", "'");
        str = str.replaceAll("&quot;", "\"");
        str = str.replaceAll("&lt;", "<");
        str = str.replaceAll("&gt;", ">");
        str = str.replaceAll("&#039;", "'");
        return str;
    }

    /**
     * user_id is passed through to BookData and read back later with getUserID. A missing "ext"
     * defaults to "epubx", which onHandleIntent then rejects as EPUB. The registration date and
     * the sort date are both the current time.
     */
    private BookData setBookData(HashMap<String, String> bookDataHash, String user_id){
        // The book id comes from the instance field set by URL parsing, not from the reply.
        String id = prd_id;
        String title = "";
        if(bookDataHash.containsKey("title")){
            title = bookDataHash.get("title");
        }else{
            title = "no data";
        }

        String ext = "";
        if(bookDataHash.containsKey("ext")){
            ext = bookDataHash.get("ext");
        }else{
            ext = "epubx";
        }

        int openlr = 0;
        if(bookDataHash.containsKey("openlr")){
            // "openlr" must be an integer string when present; a missing key gives 0.
            openlr = Integer.parseInt(bookDataHash.get("openlr"));
        }

        // The price type is 0 for every book built here.
        int priuce_type = 0;
        String limit_dt ="";
        if(bookDataHash.containsKey("limit_dt")){
            limit_dt = bookDataHash.get("limit_dt");
        }else{
            limit_dt = "";
        }

        String year = null;
        String month = null;
        String day = null;
        String hour = null;
        String minute = null;
        String second = null;

        // The limit is read as 14 digits grouped 4, 2, 2, 2, 2, 2 and rebuilt as "YYYY-MM-DD
        // hh:mm:ss"; a missing or short value gives the far-future default below.
        if(limit_dt != null && limit_dt.length() >= 8 ){
            year = limit_dt.substring(0, 4);
            month = limit_dt.substring(4, 6);
            day = limit_dt.substring(6, 8);
            hour = limit_dt.substring(8, 10);
            minute = limit_dt.substring(10, 12);
            second = limit_dt.substring(12, 14);
        }else{
            Log.w(TAG, "end time is not set");
            year = "9999";
            month = "12";
            day = "31";
            hour = "23";
            minute = "00";
            second = "00";
        }

        String rental_end = year + "-" + month + "-" + day + " " + hour + ":" + minute+ ":" + second;

        String description = "";
        if(bookDataHash.containsKey("description")){
            description = bookDataHash.get("description");
        }
        // Registration and sort dates are the current time in the database format from
        // PapylessCommClass.
        String registDate = PapylessCommClass.getPapyDBDateFormat().format(new Date());
        String sortdate = registDate;

        BookData pack = new BookData(id, title, ext, openlr,priuce_type, description,registDate,sortdate, true,user_id,rental_end);

        // The page count from the metadata is replaced later by getBookIndexData with the index
        // line count.
        if(bookDataHash.containsKey("page_max")){
            int max_page = 0;

            max_page = Integer.parseInt(bookDataHash.get("page_max"));
            pack.setPageMax(max_page);
        }else{
            pack.setPageMax(0);
        }
        return pack;
    }
}
