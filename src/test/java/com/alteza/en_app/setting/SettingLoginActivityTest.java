/*
 * Robolectric tests for the login settings screen, run against a StubServer with two LoginStore
 * accounts. A good sign-in hands over to the store viewer with cookies and a return URL, and
 * failures show their messages. A new or switched account is saved and gets the push token sent
 * once. Ticked boxes keep the ID and password encrypted in the local database, under a new key on
 * each visit. Join and forgotten-password open their pages after a confirmation. The server is
 * made before and closed after each test.
 */
package com.alteza.en_app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alteza.en_app.R;
import com.alteza.en_app.common.PapyUserDataManager;
import com.alteza.en_app.data.sqlite.PapyDBAdapter;
import com.alteza.en_app.notify.PapyNotifyDataManager;
import com.alteza.en_app.notify.PapySendPushDataIntentService;
import com.alteza.en_app.webviewer.WebViewerPapyless;
import com.alteza.stubserver.AccountStore;
import com.alteza.stubserver.LoginStore;
import com.alteza.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.HttpCookie;

@RunWith(RobolectricTestRunner.class)
public class SettingLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private LoginStore accounts;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        accounts = new LoginStore(server);
        // The third value is the user id, which ends the USC1 cookie the server sets for that
        // account.
        accounts.addAccount("reader@mail.example", "right-pw", "123456");
        accounts.addAccount("other@mail.example", "other-pw", "777");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The intent's class is set here, so callers pass only the extras.
     */
    private ActivityController<SettingLoginActivity> open(Intent extras) {
        return Robolectric.buildActivity(SettingLoginActivity.class,
                extras.setClass(app, SettingLoginActivity.class)).setup();
    }

    private static void type(SettingLoginActivity act, String mail, String pass) {
        ((EditText) act.findViewById(R.id.SettingLoginEdtiView_mail)).setText(mail);
        ((EditText) act.findViewById(R.id.SettingLoginEdtiView_pass)).setText(pass);
    }

    /** Clicks the login button and waits for the screen to start the store or show a message. */
    private Intent signIn(SettingLoginActivity act, String mail, String pass) throws InterruptedException {
        type(act, mail, pass);
        act.findViewById(R.id.SettingLoginButton_login).performClick();
        // Polls up to 500 times, 20 ms apart (about 10 s). It returns the started activity, or
        // null once the latest dialog is no longer the progress dialog. A null also comes back at
        // once if no dialog was shown.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(act).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            if (!(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)) {
                return null;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("sign-in gave no answer");
    }

    /**
     * Text of the latest dialog; it fails if no dialog was shown.
     */
    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void rightPasswordOpensTheStoreSignedIn() throws Exception {
        // As the store hands over its login page: with the page's cookies, one naming the book.
        SettingLoginActivity act = open(new Intent().putExtra("login_cookie", "renta_ser=42; rbc=1002")).get();
        Intent next = signIn(act, "reader@mail.example", "right-pw");

        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("URL_CODE", 0));
        // The return URL is url_login_ret_read with prd_tid=9-42, where 42 comes from the
        // renta_ser cookie handed in.
        assertEquals(app.getString(R.string.url_login_ret_read) + "?prd_tid=9-42", next.getStringExtra("SET_URL"));
        assertTrue(act.isFinishing());
        String usc = null;
        // SET_COOKIE holds one Set-Cookie line per line; each must have no domain or one that
        // matches the store's host.
        for (String line : next.getStringExtra("SET_COOKIE").split("\n")) {
            HttpCookie cookie = HttpCookie.parse(line).get(0);
            assertTrue(line, cookie.getDomain() == null || HttpCookie.domainMatches(cookie.getDomain(), "www.alteza.com"));
            if (cookie.getName().equals("USC1")) {
                usc = cookie.getValue();
            }
        }
        // USC1 is a 24-character part followed by the user id, so 24 + 6 = 30 characters for this
        // account.
        assertEquals(24 + 6, usc.length());
        assertTrue(usc.endsWith("123456"));

        WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
        String cookies = CookieManager.getInstance().getCookie("https://www.alteza.com/renta/");
        // Opening the viewer writes the handed-over cookies into CookieManager: the new USC1 and
        // rbc from the login_cookie extra.
        assertTrue(cookies, cookies.contains("USC1=" + usc) && cookies.contains("rbc=1002"));
        WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
        assertEquals(next.getStringExtra("SET_URL"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsItsMessage() throws Exception {
        SettingLoginActivity act = open(new Intent()).get();
        // Checks run in order: an empty mail and an empty password get their own messages, and a
        // wrong password gets the default error.
        assertNull(signIn(act, "", "right-pw"));
        assertEquals(app.getString(R.string.pg_login_err_input_id), message());
        assertNull(signIn(act, "reader@mail.example", ""));
        assertEquals(app.getString(R.string.pg_login_err_input_pass), message());
        assertNull(signIn(act, "reader@mail.example", "wrong-pw"));
        assertEquals(app.getString(R.string.pg_login_err_def), message());
        assertFalse(act.isFinishing());
    }

    /** A 200 with no Set-Cookie is a failed login; a cookie cleared with an empty value is read past. */
    @Test
    public void loginReplyWithoutCookiesOrWithAClearedOneIsRead() throws Exception {
        // Swaps in a server whose login path always answers 200 and sets only the cookies in
        // reply[0]. The one-element holder lets the lambda see the later change.
        server.close();
        server = new StubServer();
        String[][] reply = {{}};
        server.handle(LoginStore.PATH, ex -> {
            for (String cookie : reply[0]) {
                LoginStore.addHeader(ex.getResponseHeaders(), "Set-Cookie", cookie);
            }
            StubServer.sendText(ex, 200, "Signed in");
        });
        SettingLoginActivity act = open(new Intent()).get();
        // A 200 with no cookies is still a failed login.
        assertNull(signIn(act, "reader@mail.example", "right-pw"));
        assertEquals(app.getString(R.string.pg_login_err_def), message());

        // A cleared cookie comes before USC1; the sign-in still succeeds, and the cleared cookie
        // is passed on unchanged.
        reply[0] = new String[] {"chk=; path=/", "USC1=0123456789abcdef01234567123456; path=/"};
        Intent next = signIn(act, "reader@mail.example", "right-pw");
        assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("SET_COOKIE").contains("chk=; path=/"));
    }

    /** Runs the push services started so far; returns how many. */
    private int runPushServices() throws Exception {
        // onHandleIntent is reached by reflection with access checks turned off.
        Method handle = PapySendPushDataIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        int started = 0;
        // Drains every recorded service start, checks each is the send service and runs it,
        // counting them.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; started++) {
            assertEquals(PapySendPushDataIntentService.class.getName(), s.getComponent().getClassName());
            handle.invoke(Robolectric.buildService(PapySendPushDataIntentService.class, s).create().get(), s);
        }
        return started;
    }

    /**
     * Signs in on the screen and runs the push services it starts, then opens the store it hands
     * over to, which starts none; returns how many the screen started.
     */
    private int signInAndOpenStore(String mail, String pass) throws Exception {
        Intent next = signIn(open(new Intent()).get(), mail, pass);
        int started = runPushServices();
        WebViewerPapyless store = Robolectric.buildActivity(WebViewerPapyless.class, next).setup().get();
        WebView web = store.findViewById(R.id.Webview_PapyWebView_main);
        // After the screen's own sends, the store's page-finished check must start nothing,
        // because the USC is already known.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.alteza.com/renta/");
        assertEquals(0, runPushServices());
        return started;
    }

    @Test
    public void eachAccountSignedInIsSavedAndGetsThePushTokenOnce() throws Exception {
        // Shares the server so it sees the tokens the send service delivers.
        AccountStore pushes = new AccountStore(server);
        PapyNotifyDataManager.saveDevTokenData(app, "token-A");
        // checkUsc: USC1=off (wrong password) is no login; nothing is stored or sent.
        assertNull(signIn(open(new Intent()).get(), "reader@mail.example", "wrong-pw"));
        // After the failed sign-in, the stored USC stays empty and no service is started.
        assertEquals("", PapyNotifyDataManager.getNotifyData(app).getUsc());
        assertNull(shadowOf(app).getNextStartedService());

        // NEWLOGIN, then another account (IS_NOTMATCH): each is stored, gets the token and is the user.
        String[][] logins = {{"reader@mail.example", "right-pw", "123456"}, {"other@mail.example", "other-pw", "777"}};
        for (String[] login : logins) {
            // Each new account makes the screen start exactly one send.
            assertEquals(1, signInAndOpenStore(login[0], login[1]));
            assertTrue(PapyNotifyDataManager.getNotifyData(app).getUsc().endsWith(login[2]));
            assertEquals("token-A", pushes.tokenOf(login[2]));
            assertEquals(login[2], PapyUserDataManager.getUserData(app).getLatestUserID());
        }

        // The same account again: nothing changes and nothing is sent.
        String usc = PapyNotifyDataManager.getNotifyData(app).getUsc();
        // Signing in to the current account again starts no send and leaves the stored USC and
        // user id as they were.
        assertEquals(0, signInAndOpenStore("other@mail.example", "other-pw"));
        assertEquals(usc, PapyNotifyDataManager.getNotifyData(app).getUsc());
        assertEquals("777", PapyUserDataManager.getUserData(app).getLatestUserID());
    }

    /**
     * Reads the mail, password and key columns of the first user row; it assumes a row exists.
     */
    private String[] storedUser() {
        PapyDBAdapter db = new PapyDBAdapter(app).open();
        Cursor c = db.getUserData();
        c.moveToFirst();
        String[] row = {c.getString(PapyDBAdapter.USER_NO_MAIL), c.getString(PapyDBAdapter.USER_NO_PASS),
                c.getString(PapyDBAdapter.USER_NO_KEY)};
        c.close();
        db.close();
        return row;
    }

    /** One visit of the screen: returns the ID and password it showed, then ticks, types and leaves. */
    private String[] visit(boolean keepId, boolean keepPass, String mail, String pass) {
        ActivityController<SettingLoginActivity> ctl = open(new Intent());
        SettingLoginActivity act = ctl.get();
        String[] shown = {((EditText) act.findViewById(R.id.SettingLoginEdtiView_mail)).getText().toString(),
                ((EditText) act.findViewById(R.id.SettingLoginEdtiView_pass)).getText().toString()};
        ((CheckBox) act.findViewById(R.id.SettingLoginCheckBox_mail)).setChecked(keepId);
        ((CheckBox) act.findViewById(R.id.SettingLoginCheckBox_pass)).setChecked(keepPass);
        // A null mail types nothing and leaves whatever the screen restored.
        if (mail != null) {
            type(act, mail, pass);
        }
        act.findViewById(R.id.SettingLoginButton_back).performClick();
        // Runs the rest of the lifecycle so that whatever the screen saves on leaving is written
        // before the database is read.
        ctl.pause().stop().destroy();
        return shown;
    }

    @Test
    public void tickedBoxesBringTheLoginBackEncryptedUnderEachNewKey() {
        visit(true, true, "reader@mail.example", "right-pw");
        String[] first = storedUser();
        // The mail and password are stored, but not as plain text.
        assertNotEquals("reader@mail.example", first[0]);
        assertNotEquals("right-pw", first[1]);
        assertFalse(first[0].isEmpty() || first[1].isEmpty() || first[2].isEmpty());

        // Every visit stores it again under a new key, and it still comes back.
        String[] shown = visit(true, false, null, null);
        assertEquals("reader@mail.example", shown[0]);
        assertEquals("right-pw", shown[1]);
        String[] second = storedUser();
        // A new key on each visit, and the password column is empty because its box was unticked.
        assertNotEquals(first[2], second[2]);
        assertEquals("", second[1]);

        // The password box is unticked now: only the ID comes back.
        shown = visit(false, false, null, null);
        assertEquals("reader@mail.example", shown[0]);
        assertEquals("", shown[1]);
        // With the ID box unticked on the visit before, the next visit shows no mail and the
        // stored mail is empty.
        assertEquals("", visit(false, false, null, null)[0]);
        assertEquals("", storedUser()[0]);
    }

    @Test
    public void joinAndForgottenPasswordOpenTheirPagesAfterConfirming() {
        SettingLoginActivity act = open(new Intent()).get();
        // Parallel arrays: the button at index i must open the page at index i after the same
        // browser confirmation.
        int[] buttons = {R.id.SettingLoginButton_join, R.id.SettingLoginButton_unknown_pass};
        int[] pages = {R.string.url_join_ent, R.string.url_forget};
        for (int i = 0; i < buttons.length; i++) {
            act.findViewById(buttons[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.com_msg_st_browser), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(WebViewerPapyless.class.getName(), next.getComponent().getClassName());
            // Both pages open in the app's viewer with URL_CODE 5 and the page URL as SET_URL.
            assertEquals(5, next.getIntExtra("URL_CODE", 0));
            assertEquals(app.getString(pages[i]), next.getStringExtra("SET_URL"));
        }
    }
}
