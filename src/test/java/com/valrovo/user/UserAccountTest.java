package com.valrovo.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.valrovo.reader.R;
import com.valrovo.reader.gui.logic.PurchaseCodec;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONObject;
import readerapi.UserServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(UserAccountTest.Runner.class)
public class UserAccountTest {
    /**
     * Takes org.apache.http whole from httpclient, not partly from the legacy classes android-all keeps;
     * naming the legacy SSLSocketFactory also keeps this sandbox apart from the other tests' one.
     */
    public static final class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The builder starts from the default configuration for this method, so the usual
            // instrumentation rules stay and only the two exclusions are added.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    private UserServiceStandIn service;
    private UserAccount user;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Two accounts: s1 is active with password old, and s2 is marked inactive, so the service
        // refuses every session request made with it. Book 12 costs 300, and both accounts start
        // with zero credit.
        service = new UserServiceStandIn("{\"accounts\": [{\"session\": \"s1\", \"email\": \"a@b.c\", \"password\": \"old\", \"name\": \"A\"},"
                + "{\"session\": \"s2\", \"email\": \"in@b.c\", \"password\": \"p\", \"active\": false}], \"books\": {\"12\": 300}}",
                "target/user-service.p12", "changeit");
        // Serves with the key in target/user-service.p12. tearDown stops it, so tests that stop
        // the service start it again before they end.
        service.start(443);
        user = fresh();
        // Puts the user into session s1. The next test expects this to be saved as well, because a
        // fresh instance reads it back.
        user.restoreFromJson(new JSONObject("{\"session\": \"s1\", \"name\": \"A\", \"credit\": 0, \"email\": \"a@b.c\", \"purchase\": [\"7\"]}"));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Clearing the private static instance field makes getInstance build a new UserAccount that
     * knows only what it reads from preferences. Without this, every call would return the same
     * object, and persistence could not be observed.
     */
    private UserAccount fresh() throws Exception {
        Field instance = UserAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return UserAccount.getInstance(context);
    }

    private SharedPreferences config() {
        return context.getSharedPreferences("last_config.xml", Context.MODE_PRIVATE);
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and then running pending main-looper work so that
     * callbacks posted to the main thread are delivered. It returns quietly on timeout, so callers
     * assert afterwards.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int call(Consumer<RequestCallback> request) throws Exception {
        // The one-element array lets the callback lambda write the result. -1 means no answer yet,
        // so a timeout returns -1, which differs from every code the tests expect, including the 0
        // seen with the service down.
        final int[] code = {-1};
        request.accept((result, response) -> code[0] = result);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    @Test
    public void savedSessionLoadsAndLogoutClearsIt() throws Exception {
        UserAccount loaded = fresh();
        assertEquals("s1", loaded.getSession());
        assertEquals("a@b.c", loaded.email);
        assertEquals(Arrays.asList("7"), loaded.purchase);
        loaded.logout();
        assertNull(loaded.getSession());
        // logout must also remove the saved session key, or the fresh instance below would load it
        // again.
        assertFalse(config().contains("session"));
        assertFalse(fresh().loadSession());
    }

    @Test
    public void restoredAndChangedDetailsPersist() throws Exception {
        user.setName("B");
        user.setCredit(40);
        user.setPurchases(new JSONObject("{\"p\": [\"7\", \"9\"]}").getJSONArray("p"));
        UserAccount loaded = fresh();
        assertEquals("B", loaded.name);
        assertEquals(40, loaded.credit);
        assertEquals(Arrays.asList("7", "9"), loaded.purchase);
        // The purchase list is stored as one string in PurchaseCodec's form, and decoding it must
        // give back both ids in order.
        assertEquals(Arrays.asList("7", "9"), PurchaseCodec.decode(config().getString("purchase", null)));
    }

    @Test
    public void checkCreditUpdatesFromService() throws Exception {
        // Credit is granted on the service side only, so 500 can reach the account only through
        // checkCredit's request.
        service.giveCredit("s1", 500);
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.checkCredit(cb)));
        assertEquals(500, user.credit);
        assertEquals(500, config().getInt("credit", 0));
    }

    @Test
    public void buyBookUnpaidFailsThenSucceedsWithCredit() throws Exception {
        // Credit 0 is below the price of 300, so the service refuses. With 350 given, the next
        // purchase succeeds and leaves 350 - 300 = 50.
        assertEquals(RequestCallback.ERROR, call(cb -> user.buyBook("12", cb)));
        assertTrue(service.account("s1").purchases.isEmpty());
        service.giveCredit("s1", 350);
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.buyBook("12", cb)));
        assertEquals(Arrays.asList("12"), service.account("s1").purchases);
        assertEquals(50, service.account("s1").credit);
        // A null book id is expected to give BAD_PARAMS rather than ERROR.
        assertEquals(RequestCallback.BAD_PARAMS, call(cb -> user.buyBook(null, cb)));
    }

    @Test
    public void changeAndResetPassword() throws Exception {
        // The service compares oldPass with the stored password old and answers error code 2 on a
        // mismatch, which the client reports as ERROR.
        assertEquals(RequestCallback.ERROR, call(cb -> user.changePassword("wrong", "new", cb)));
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.changePassword("old", "new pass", cb)));
        assertEquals("new pass", service.account("s1").password);
        // The log keeps only the method and URI of each request, so this check holds only if both
        // passwords travel in the POST body.
        assertFalse(service.log.toString().contains("Pass="));
        assertEquals(RequestCallback.BAD_PARAMS, call(cb -> user.changePassword(null, "x", cb)));
        // The service matches the email without regard to case. An address that no account has
        // gets error code 2, and the client reports ERROR.
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.resetPassword("a@b.c", cb)));
        assertTrue(service.account("s1").resetRequested);
        assertEquals(RequestCallback.ERROR, call(cb -> user.resetPassword("nobody@b.c", cb)));
    }

    @Test
    public void reviewsAndMessageComments() throws Exception {
        // The service splits fields on & before decoding them, so the & in the review must arrive
        // percent-encoded, or the stored text would be cut short.
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.addReview(12, "خوب & good", 4, cb)));
        assertEquals(Arrays.asList("12:4:خوب & good"), service.account("s1").reviews);
        // A review of only a space counts as empty.
        assertEquals(RequestCallback.BAD_PARAMS, call(cb -> user.addReview(12, " ", 4, cb)));
        // The message comment is expected to carry the ANDROID_ID value, so it is set here to a
        // known one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        assertEquals(RequestCallback.SUCCESS, call(cb -> user.addMessageComment(3, "thanks", cb)));
        assertEquals(Arrays.asList("3:thanks:dev1"), service.account("s1").comments);
        assertEquals(RequestCallback.BAD_PARAMS, call(cb -> user.addMessageComment(3, "", cb)));
    }

    @Test
    public void serviceErrorsHandled() throws Exception {
        // s2 is inactive, so the service answers error code 3. The client is then expected to drop
        // the session and show a toast.
        user.restoreFromJson(new JSONObject("{\"session\": \"s2\", \"name\": \"I\", \"credit\": 0, \"email\": \"in@b.c\", \"purchase\": []}"));
        final int[] code = {-1};
        user.checkCredit((result, response) -> code[0] = result);
        // Waits on the session being cleared rather than on the callback, then checks that the
        // callback still received ERROR.
        waitFor(() -> user.getSession() == null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("فعال"));
        assertEquals(RequestCallback.ERROR, code[0]);

        // An unknown session gets error code 1, which should end the session and show
        // session_expired.
        user.restoreFromJson(new JSONObject("{\"session\": \"gone\", \"name\": \"G\", \"credit\": 0, \"email\": \"g@b.c\", \"purchase\": []}"));
        assertEquals(RequestCallback.ERROR, call(cb -> user.checkCredit(cb)));
        assertNull(user.getSession());
        assertEquals(context.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());

        service.stop();
        // With nothing listening, the request fails to connect, and the callback gets 0 along with
        // the network_error toast.
        assertEquals(0, call(cb -> user.checkCredit(cb)));
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        service.start(443);
    }

    @Test
    public void editProfileDialog() throws Exception {
        // The dialog needs a real Activity window, so one is built and brought through its
        // lifecycle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        user.showEditProfileDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.name_field);
        // Submitting with the name field empty must be rejected on the client side with a toast.
        dialog.findViewById(R.id.submit_button).performClick();
        assertEquals(context.getString(R.string.error_name_empty), ShadowToast.getTextOfLatestToast());

        name.setText("نام تازه");
        ((EditText) dialog.findViewById(R.id.password_field)).setText("0912");
        // The text typed into password_field is expected to reach the service as the account's
        // tell. It must also stay out of the URI log, which means it has to be sent in the POST
        // body.
        dialog.findViewById(R.id.submit_button).performClick();
        // Success is marked by the dialog closing itself, so the test waits for that before
        // checking the name in memory and in preferences.
        waitFor(() -> !dialog.isShowing());
        assertEquals("نام تازه", user.name);
        assertEquals("نام تازه", config().getString("name", null));
        assertEquals("0912", service.account("s1").tell);
        assertFalse(service.log.toString().contains("0912"));
        assertEquals(context.getString(R.string.new_name_set_success), ShadowToast.getTextOfLatestToast());

        // With the service down, a submit must fail with new_name_set_fail, leave the dialog open
        // and keep the earlier name.
        service.stop();
        user.showEditProfileDialog(activity);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) second.findViewById(R.id.name_field)).setText("X");
        second.findViewById(R.id.submit_button).performClick();
        waitFor(() -> context.getString(R.string.new_name_set_fail).equals(ShadowToast.getTextOfLatestToast()));
        // waitFor never fails on its own, so the toast is checked again here.
        assertEquals(context.getString(R.string.new_name_set_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(second.isShowing());
        assertEquals("نام تازه", user.name);
        service.start(443);
    }
}
