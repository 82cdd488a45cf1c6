/*
 * Drives three settings pages in Robolectric the way a user would. It picks a country, writes a
 * feedback report with a screenshot and sends it through its preview, and flips a test setting and
 * applies it. Three shared helpers support the tests: one starts an activity through its whole
 * lifecycle, one collects views of a type by walking the tree, and one polls a condition while
 * running the main looper. The feedback test needs the local server started and its messages file
 * deleted before the page opens, so that the file only appears after this run's send.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;

import com.torletro.beautycircle.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.LocalServer;

/** Country picker, feedback and test-settings pages, driven as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsToolsTest {

    /**
     * Runs create, start and resume, shows the window, then idles the main looper so work posted
     * during setup is done before views are read.
     */
    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the tree depth-first, adding a view before its children, so indexes follow layout
     * order: get(0) is the first matching view on the page.
     */
    private static <V extends View> List<V> find(View view, Class<V> type, List<V> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks before each wait, so a condition that already holds returns at once. It gives up
        // silently after 250 rounds of 20 ms (about 5 s), leaving the caller's assertion to fail.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pickedCountryIsStoredAndPageReturnsToSettings() throws Exception {
        // Chooses a code other than the stored one so the check proves a change: a stored "fr"
        // gives "DE", while anything else, null included, gives "FR".
        String code = "FR".equalsIgnoreCase(CountrySettings.getCountryCode()) ? "DE" : "FR";
        CountryPickerActivity page = start(CountryPickerActivity.class);
        ListView list = find(page.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
        int position = -1;
        // Stops at the first country whose code matches; position stays -1 if none does.
        for (int i = 0; i < list.getCount() && position < 0; i++) {
            if (code.equalsIgnoreCase(((Country) list.getAdapter().getItem(i)).getCode())) position = i;
        }
        list.performItemClick(null, position, position);
        // The confirmation is the most recently shown dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The search ignored case, so the stored code is upper-cased before comparing.
        assertEquals(code, CountrySettings.getCountryCode().toUpperCase());

        // The return to settings can be posted after the click, so it is polled rather than read
        // at once.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), back.getComponent().getClassName());
        // The page doesn't finish itself: the hub below is brought back and clears it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, page.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
    }

    /** The written report with its attached screenshot, sent from its preview: the screenshot is uploaded and the recorded message links it. */
    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        LocalServer.start();
        File messages = LocalServer.store("messages.json");
        // Without this, a file left by an earlier run would end the wait below before anything is
        // sent.
        messages.delete();
        Y4BEditFeedbackActivity page = start(Y4BEditFeedbackActivity.class);
        View root = page.getWindow().getDecorView();
        List<EditText> fields = find(root, EditText.class, new ArrayList<>());
        // In tree order the first field takes the report and the second the address.
        assertTrue("the report and address fields say what they take", fields.get(0).getHint().length() > 0 && fields.get(1).getHint().length() > 0);
        fields.get(0).setText("Lipstick colour is off");
        // An 8×8 PNG in the page's cache; its byte length is later compared with the uploaded
        // copy.
        File screenshot = new File(page.getCacheDir(), "screenshot.png");
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        find(root, Button.class, new ArrayList<>()).get(1).performClick(); // attach a screenshot
        Intent pick = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the content picker as if the user had chosen the PNG.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(screenshot)));
        find(root, Button.class, new ArrayList<>()).get(0).performClick();
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(Y4BPreviewFeedbackActivity.class.getName(), preview.getComponent().getClassName());
        // Robolectric records the preview's intent but doesn't launch it, so it is built from that
        // intent here.
        Activity send = Robolectric.buildActivity(Y4BPreviewFeedbackActivity.class, preview).setup().visible().get();
        find(send.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();
        // Waits for both the stored message and the shown dialog, since the upload and the send
        // end at different times.
        waitFor(() -> messages.isFile() && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String sent = new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("feedback@mail.example") && sent.contains("Lipstick colour is off"));
        // Captures the uploaded file's name, made of word characters, dots and hyphens, to find
        // the server's stored copy.
        Matcher link = Pattern.compile("content/upload/([\\w.-]+)").matcher(sent);
        assertTrue("the report links the uploaded screenshot: " + sent, link.find());
        assertEquals("the upload keeps the screenshot", screenshot.length(), LocalServer.store("uploads/" + link.group(1)).length());
        assertTrue("the sent dialog shows", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void testSettingRowValueIsStoredOnApply() throws InterruptedException {
        TestSettingActivity page = start(TestSettingActivity.class);
        String title = page.getString(R.string.test_setting_sku_bypass_date_check);
        View row = null;
        for (TextView t : find(page.findViewById(R.id.setting_file_list), TextView.class, new ArrayList<>())) {
            // The title's grandparent is the whole row; if titles repeat, the last one wins.
            if (title.contentEquals(t.getText())) row = (View) t.getParent().getParent();
        }
        Switch toggle = find(row, Switch.class, new ArrayList<>()).get(0);
        // The flipped state, so the check holds whatever value was stored before.
        boolean wanted = !toggle.isChecked();
        toggle.performClick();
        assertTrue("Apply has room below the rows", page.findViewById(R.id.testSettingApplyBtn).getHeight() > 0);
        page.findViewById(R.id.testSettingApplyBtn).performClick();
        // A final copy the lambda can capture.
        View oldRow = row;
        // After the save the rows are rebuilt from the saved file and the relaunch prompt shows.
        waitFor(() -> oldRow.getParent() == null);
        assertTrue("rows rebuilt after Apply", oldRow.getParent() == null);
        // Reloads from disk, so the value checked is the saved one and not the one held in memory.
        TestConfigHelper.getInstance().load();
        assertEquals(wanted, TestConfigHelper.getInstance().isSkuBypassDateCheck());
    }
}
