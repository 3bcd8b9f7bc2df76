/*
 * Robolectric tests for the launcher activity Main and its DBHelper storage: the first-start terms
 * dialog, opening a typed link, the recent-links list with its long-press menu and clear button,
 * the about menu, and the rules for saving recent rows and reading settings. Tests seed the
 * database through db() before launching, since Main reads the access setting and the recent rows
 * as it starts. The static helpers drive dialogs and the main looper and read the intent Main
 * starts. SiteTest imports these helpers, so changing how they behave affects both suites.
 */
package com.evnelin.websitecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Starts Main as the launcher does: from the manifest's MAIN/LAUNCHER intent. */
    static ActivityController<Main> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The assertion below fails the test if the manifest's launcher entry resolves to any
        // class other than Main.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // work posted during those steps, such as showing the terms dialog, before a test looks
        // for it.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launcher).setup();
        idle();
        return controller;
    }

    /** Starts Main with the terms already accepted. */
    static Main accepted() {
        // "1" is the value Continue leaves behind in firstStartShowsTermsAndContinueKeepsThemAway,
        // so Main starts without the terms dialog.
        db().setSetting(DBHelper.SETTING_ACCESS, "1");
        return launch().get();
    }

    static DBHelper db() {
        // Each call opens a new helper on the application context. Rows written through it are the
        // ones Main and Site later show, as the recent-list tests rely on.
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs every task queued on the main looper. Dialogs, clicks and list refreshes posted
        // there are not visible to assertions until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Casts to the support-library AlertDialog, whose layout ids title() and message() read
        // from.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String title(AlertDialog dialog) {
        return text(dialog, android.support.v7.appcompat.R.id.alertTitle);
    }

    static String message(AlertDialog dialog) {
        return text(dialog, android.R.id.message);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void choose(AlertDialog dialog, int position) {
        // Passes a null view, with the position also used as the row id, to the dialog's item
        // click listener.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    static String startedUrl(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // consecutive starts.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Site.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("url");
    }

    private static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text can be read even
        // when the list has no laid-out children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTermsAndContinueKeepsThemAway() {
        Main main = launch().get();
        AlertDialog terms = dialog();
        assertTrue(terms.isShowing());
        assertEquals("Karibu!", title(terms));
        assertEquals(main.getString(R.string.terms), message(terms));
        press(terms, DialogInterface.BUTTON_POSITIVE);
        // Continue stores "1" under the access setting, and that value is what keeps the dialog
        // away on the next launch.
        assertEquals("1", db().getSetting(DBHelper.SETTING_ACCESS));

        // Clearing the recorded dialogs makes the null check below see only what the second launch
        // shows.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nopeClosesTheApp() {
        Main main = launch().get();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        // Nope stores "0" rather than leaving the setting absent.
        assertEquals("0", db().getSetting(DBHelper.SETTING_ACCESS));
    }

    @Test
    public void goOpensTypedLinkAddingSchemeWhenMissing() {
        Main main = accepted();
        EditText link = main.findViewById(R.id.link);
        link.setText("  example.org/a ");
        main.findViewById(R.id.go).performClick();
        assertEquals("http://example.org/a", link.getText().toString());
        assertEquals("http://example.org/a", startedUrl(main));

        // A link that already has a scheme is passed through unchanged.
        link.setText("https://example.org/b");
        main.findViewById(R.id.go).performClick();
        assertEquals("https://example.org/b", startedUrl(main));
    }

    @Test
    public void recentListsNewestFirstRereadsOnShowAndOpensRow() {
        db().saveRecent(0, "First", "http://first.example");
        db().saveRecent(0, "Second", "http://second.example");
        db().setSetting(DBHelper.SETTING_ACCESS, "1");
        ActivityController<Main> controller = launch();
        ListView recent = controller.get().findViewById(R.id.recent);
        // First was saved before Second, so newest-first order puts Second at position 0.
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("Second", row(recent, 0, R.id.title));
        assertEquals("http://second.example", row(recent, 0, R.id.url));
        assertEquals("First", row(recent, 1, R.id.title));

        // Stopping and restarting the same controller keeps the same ListView. The count rising
        // from 2 to 3 shows the rows are read again on the way back to the foreground, not only in
        // onCreate.
        controller.pause().stop();
        db().saveRecent(0, "Third", "http://third.example");
        controller.restart().resume();
        assertEquals(3, recent.getAdapter().getCount());
        assertEquals("Third", row(recent, 0, R.id.title));

        // populateItems lays out the list's children, which the shadow's performItemClick needs.
        // Position 1 is now Second, since Third went on top.
        shadowOf(recent).populateItems();
        shadowOf(recent).performItemClick(1);
        assertEquals("http://second.example", startedUrl(controller.get()));
    }

    private static void longPress(ListView recent, int position) {
        // Calls the long-click listener directly with a null view instead of simulating a touch.
        recent.getOnItemLongClickListener().onItemLongClick(recent, null, position, position);
        idle();
    }

    @Test
    public void longPressOpensEditsAndDeletesRow() {
        db().saveRecent(0, "Old", "http://old.example");
        Main main = accepted();
        ListView recent = main.findViewById(R.id.recent);

        longPress(recent, 0);
        // Menu items by position: 0 opens the link, 1 edits it, 2 deletes it.
        choose(dialog(), 0);
        assertEquals("http://old.example", startedUrl(main));

        longPress(recent, 0);
        choose(dialog(), 1);
        AlertDialog edit = dialog();
        assertEquals(main.getString(R.string.edit_link), title(edit));
        // The edit dialog's custom view holds one layout whose first two children are the title
        // field and then the url field.
        ViewGroup fields = (ViewGroup) ((ViewGroup) edit.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        EditText title = (EditText) fields.getChildAt(0);
        EditText url = (EditText) fields.getChildAt(1);
        assertEquals("Old", title.getText().toString());
        assertEquals("http://old.example", url.getText().toString());
        title.setText("New");
        url.setText("http://new.example");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // Null arguments to getRecent return every row, and after the edit there is only this one.
        Main.Recent saved = db().getRecent(null, null, null, null).get(0);
        assertEquals("New", saved.getTitle());
        assertEquals("http://new.example", saved.getUrl());
        // The visible list shows the edited title without a restart.
        assertEquals("New", row(recent, 0, R.id.title));

        longPress(recent, 0);
        choose(dialog(), 2);
        AlertDialog confirm = dialog();
        assertEquals("Delete Link?", title(confirm));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(db().getRecent(null, null, null, null).isEmpty());
        // Confirming the delete removes the row from the database and from the adapter alike.
        assertEquals(0, recent.getAdapter().getCount());
    }

    @Test
    public void clearEmptiesRecentAfterConfirmOrSaysThereAreNone() {
        db().saveRecent(0, "One", "http://one.example");
        Main main = accepted();
        ListView recent = main.findViewById(R.id.recent);
        main.findViewById(R.id.clear).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(db().getRecent(null, null, null, null).isEmpty());
        assertEquals(0, recent.getAdapter().getCount());

        // With no rows left, clear shows a toast instead of a confirm dialog.
        main.findViewById(R.id.clear).performClick();
        assertEquals("No recent links...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutMenuShowsAbout() {
        Main main = accepted();
        // clickMenuItem runs the options-menu handler, and idle lets the about dialog show.
        shadowOf(main).clickMenuItem(R.id.menu_about);
        idle();
        assertEquals("About", title(dialog()));
        assertEquals(Main.ABOUT, message(dialog()));
    }

    @Test
    public void saveRecentSkipsDuplicateNewLinksAndUpdatesById() {
        DBHelper db = db();
        db.saveRecent(0, "A", "http://a.example");
        // A new row (id 0) whose url is already stored is skipped, so the first title "A" stays.
        db.saveRecent(0, "Again", "http://a.example");
        List<Main.Recent> rows = db.getRecent(null, null, null, null);
        assertEquals(1, rows.size());
        assertEquals("A", rows.get(0).getTitle());

        // A non-zero id updates that row in place, replacing both title and url, rather than
        // adding a row.
        db.saveRecent(rows.get(0).getId(), "B", "http://b.example");
        rows = db.getRecent(null, null, null, null);
        assertEquals(1, rows.size());
        assertEquals("B", rows.get(0).getTitle());
        assertEquals("http://b.example", rows.get(0).getUrl());
    }

    @Test
    public void missingSettingReadsAsMinusOneAndToIntKeepsDigits() {
        // Setting 99 is never written, so getSetting gives null and toInt turns null into -1. For
        // "x7", toInt drops the non-digit and gives 7.
        assertNull(db().getSetting(99));
        assertEquals(-1, Main.toInt(db().getSetting(99)));
        assertEquals(7, Main.toInt("x7"));
    }
}
