/*
 * Robolectric tests for AccessRestrictionActivity that compare what the screen shows with the
 * panel's stored state. open() logs in as admin, takes the intent the Options entry would start,
 * builds the activity from it and waits until the first load is done. rows() and policy() read the
 * screen, while panelRules() reads the panel's JSON through LogsTest.panel(). Every UI helper
 * idles the main looper after acting, so dialogs and callbacks run before the test reads anything.
 * Changes made "on another device" go through separate create and delete controllers on the same
 * server.card, so the screen's own controllers never see them.
 */
package com.elrotec.plesk.mobile.gui.server;

import static com.elrotec.plesk.mobile.gui.server.LogsTest.dialogMessage;
import static com.elrotec.plesk.mobile.gui.server.LogsTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.network.server.RestrictionCreateController;
import com.elrotec.plesk.mobile.network.server.RestrictionDeleteController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIn;

import java.util.ArrayList;
import java.util.List;

/** The panel's access rules, opened from the Options tab, against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class AccessRestrictionTest
{
    /**
     * Both fields are set in open() before each test.
     */
    private Server server;
    private AccessRestrictionActivity activity;

    @Before
    public void open()
    {
        server = LogsTest.connectedAdmin();
        Intent intent = LogsTest.openOption(server, R.string.LABEL_ACCESS_RESTRICTION);
        // The intent must target the access screen before the activity is built from it; setup()
        // then takes the activity through create, start and resume.
        assertEquals(AccessRestrictionActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(AccessRestrictionActivity.class, intent).setup().get();
        // Waits for the first rule list, so every test starts with rows on screen.
        idle();
    }

    /** Waits until no list, mode or rule request of the screen is running. */
    private void idle()
    {
        // All three conditions must hold at the same time: the list controller and the mode
        // controller are idle, and the activity indicator is hidden.
        TestSupport.waitFor("the panel's answer", () -> !server.accessRestriction.listController.isInProgress()
                && !server.accessRestriction.changeModeController.isInProgress() && !progress().isShown());
    }

    private View progress()
    {
        return activity.findViewById(R.id.activityIndicator);
    }

    private View find(ViewGroup group, String text)
    {
        // Depth-first search of the view tree that returns the first Button whose text matches
        // exactly, in child order. ViewGroups are searched into but never matched themselves. It
        // returns null when nothing matches, so click() then fails on performClick.
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);
            View found = child instanceof ViewGroup ? find((ViewGroup) child, text)
                    : child instanceof Button && ((Button) child).getText().toString().equals(text) ? child : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private void click(int label)
    {
        // Searching from the decor view covers every view in the activity's window.
        find((ViewGroup) activity.getWindow().getDecorView(), activity.getString(label)).performClick();
        // Runs the work the click posted, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    private ListView list()
    {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.accessFragment)).getListView();
    }

    /** The rows on screen: "address/mask description". */
    private List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter build a fresh row for each index, so every
            // adapter item is counted, including rows that are not laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView description = row.findViewById(R.id.description);
            // The description is appended only when its view is VISIBLE. A rule with no
            // description therefore reads as just "address/mask", as in the last row checked by
            // the refresh test.
            rows.add(((TextView) row.findViewById(R.id.address)).getText()
                    + (description.getVisibility() == View.VISIBLE ? " " + description.getText() : ""));
        }
        return rows;
    }

    private String policy()
    {
        return ((TextView) activity.findViewById(R.id.text_mode)).getText().toString();
    }

    private String policy(int mode)
    {
        return String.format(activity.getString(R.string.FORMAT_POLICY_TITLE), activity.getString(mode));
    }

    /** The stand-in's rules: "type address/mask description", and its mode. */
    private static List<String> panelRules()
    {
        List<String> rules = new ArrayList<>();
        try
        {
            JSONObject access = panel().getJSONObject("access");
            JSONArray array = access.getJSONArray("rules");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject rule = array.getJSONObject(i);
                rules.add(rule.getString("type") + " " + rule.getString("netaddr") + "/" + rule.getString("netmask") + " " + rule.getString("description"));
            }
            // The mode is always the last entry, so the list size is the rule count plus one. For
            // example, a size of 3 means two rules are left.
            rules.add("mode " + access.getString("mode"));
        }
        catch (JSONException e)
        {
            // Turns a malformed panel state into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
        return rules;
    }

    /** Fills the add/edit dialog and taps OK. */
    private void submitRule(String address, String mask, String description)
    {
        // The latest dialog is the add or edit dialog opened by the preceding click() or
        // longPress().
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        ((EditText) dialog.findViewById(R.id.mask)).setText(mask);
        ((EditText) dialog.findViewById(R.id.description)).setText(description);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row and picks the context menu item (Edit or Delete). */
    private void longPress(int row, int item)
    {
        ListView list = list();
        // Calls the long-click listener directly, passing a freshly built row view and using the
        // row index as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Edit is expected at menu index 0 and Delete at index 1; the label at that index is
        // checked before it is clicked.
        assertEquals(activity.getString(item), shadowOf(menu).getItems()[item == R.string.CONTEXT_MENU_EDIT ? 0 : 1].toString());
        shadowOf(menu).clickOnItem(item == R.string.CONTEXT_MENU_EDIT ? 0 : 1);
        ShadowLooper.idleMainLooper();
    }

    /** Another device deletes the rule with this id, unknown to the screen. */
    private void deleteElsewhere(int id)
    {
        // Only the id is set, and the address is empty. The separate controller on server.card
        // sends the delete without the screen's controllers knowing about it.
        AccessRule rule = new AccessRule("");
        rule.ruleID = id;
        RestrictionDeleteController other = new RestrictionDeleteController(server.card);
        other.setArgs(rule);
        other.request();
    }

    private void waitForPanel(String what, String rule)
    {
        // Waits first for the panel to hold the rule, then for the screen to finish the requests
        // that follow it.
        TestSupport.waitFor(what, () -> panelRules().contains(rule));
        idle();
    }

    @Test
    public void theRulesOfTheCurrentModeAreListedAndSearched()
    {
        assertEquals(policy(R.string.RESTRICT_POLICY_DENY), policy());
        // The screen starts in deny mode and lists only the two deny rules, leaving out the
        // panel's allow rule.
        assertEquals(List.of("203.0.113.7/255.255.255.255 scanner", "192.0.2.0/255.255.255.0 brute force"), rows());

        activity.findViewById(R.id.access_search).performClick();
        ((EditText) activity.findViewById(R.id.searchBar)).setText("192.0");
        // Typing in the search bar filters the rows by address, so "192.0" leaves only one row.
        assertEquals(List.of("192.0.2.0/255.255.255.0 brute force"), rows());

        // A rule another device added shows after a refresh.
        AccessRule other = new AccessRule("192.0.2.200");
        other.mode = AccessRule.AccessMode.DenyMode;
        other.description = "";
        RestrictionCreateController create = new RestrictionCreateController(server.card);
        create.setArgs(other);
        create.request();
        TestSupport.waitFor("the other device", () -> panelRules().contains("blacklist 192.0.2.200/255.255.255.255 "));
        ((EditText) activity.findViewById(R.id.searchBar)).setText("");
        click(R.string.MENU_UPDATE);
        idle();
        assertEquals(List.of("203.0.113.7/255.255.255.255 scanner", "192.0.2.0/255.255.255.0 brute force", "192.0.2.200/255.255.255.255"), rows());
    }

    @Test
    public void anAddedRuleJoinsTheCurrentList()
    {
        click(R.string.BUTTON_ADD);
        // The mask is left empty; the panel stores the rule with 255.255.255.255.
        submitRule("203.0.113.50", "", "crawler");
        waitForPanel("the new rule", "blacklist 203.0.113.50/255.255.255.255 crawler");
        assertEquals("203.0.113.50/255.255.255.255 crawler", rows().get(2));
        // The screen's deny list holds the new rule at index 2, with the rule id 4.
        assertEquals(4, server.accessRestriction.getAccessRules(AccessRule.AccessMode.DenyMode).get(2).ruleID);

        // An empty address is refused by the panel: the error is shown and the row taken back.
        int before = panelRules().size();
        click(R.string.BUTTON_ADD);
        submitRule("", "", "nothing");
        TestSupport.waitFor("the refusal", () -> dialogMessage().startsWith(activity.getString(R.string.DIALOG_UNABLE_TO_ADD_ACCESS_RULE)));
        idle();
        // Three rows: the refused row was added and then taken out again.
        assertEquals(3, rows().size());
        assertEquals(before, panelRules().size());

        // So is a rule that would shut out the user's own address.
        click(R.string.BUTTON_ADD);
        submitRule("127.0.0.0", "255.0.0.0", "");
        // This refusal is matched on the end of the message, while the empty-address refusal above
        // is matched on its start.
        TestSupport.waitFor("the refusal", () -> dialogMessage().endsWith(activity.getString(R.string.DIALOG_WOULD_BLOCK_IP)));
        idle();
        assertEquals(3, rows().size());
        assertEquals(before, panelRules().size());
    }

    @Test
    public void anEditedRuleIsSavedOnThePanel()
    {
        longPress(1, R.string.CONTEXT_MENU_EDIT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.EDIT_ACCESS_RESTRICTION_RULE), shadowOf(dialog).getTitle().toString());
        assertEquals("192.0.2.0", ((EditText) dialog.findViewById(R.id.address)).getText().toString());
        submitRule("192.0.2.128", "255.255.255.128", "brute force, upper half");

        waitForPanel("the edited rule", "blacklist 192.0.2.128/255.255.255.128 brute force, upper half");
        // The edited rule keeps its place as the panel's second rule, and the allow rule and the
        // mode are unchanged.
        assertEquals(List.of("blacklist 203.0.113.7/255.255.255.255 scanner", "blacklist 192.0.2.128/255.255.255.128 brute force, upper half",
                "whitelist 198.51.100.0/255.255.255.0 office", "mode blacklist"), panelRules());
        assertEquals("192.0.2.128/255.255.255.128 brute force, upper half", rows().get(1));
    }

    @Test
    public void aDeletedRuleLeavesThePanel()
    {
        longPress(0, R.string.CONTEXT_MENU_DELETE);

        // The row disappears from the screen before the panel confirms, so this is checked before
        // waiting.
        assertEquals(List.of("192.0.2.0/255.255.255.0 brute force"), rows());
        // Three entries means two rules plus the mode.
        TestSupport.waitFor("the deletion", () -> panelRules().size() == 3);
        idle();
        assertEquals(List.of("blacklist 192.0.2.0/255.255.255.0 brute force", "whitelist 198.51.100.0/255.255.255.0 office", "mode blacklist"), panelRules());
    }

    @Test
    public void changingARuleAnotherDeviceRemovedFailsVisibly()
    {
        deleteElsewhere(2);
        TestSupport.waitFor("the other device", () -> panelRules().size() == 3);

        // The edit is refused, and the list is read again from the panel.
        longPress(1, R.string.CONTEXT_MENU_EDIT);
        submitRule("192.0.2.0", "255.255.255.0", "brute force!");
        TestSupport.waitFor("the refusal", () -> dialogMessage().startsWith(activity.getString(R.string.DIALOG_UNABLE_TO_UPDATE_ACCESS_RULE)));
        idle();
        // After the refused edit, the list is read again and only the scanner rule is left.
        assertEquals(List.of("203.0.113.7/255.255.255.255 scanner"), rows());

        // The deletion is refused, and the row comes back.
        deleteElsewhere(1);
        TestSupport.waitFor("the other device", () -> panelRules().size() == 2);
        longPress(0, R.string.CONTEXT_MENU_DELETE);
        TestSupport.waitFor("the refusal", () -> dialogMessage().startsWith(activity.getString(R.string.DIALOG_UNABLE_TO_REMOVE_ACCESS_RULE)));
        idle();
        // The refused delete restores the row, since the screen has not read the list again.
        assertEquals(List.of("203.0.113.7/255.255.255.255 scanner"), rows());
    }

    @Test
    public void switchingModesShowsTheOtherListAndKeepsTheUserIn()
    {
        click(R.string.SWITCH_MODE);
        TestSupport.waitFor("allow mode", () -> policy().equals(policy(R.string.RESTRICT_POLICY_ALLOW)));
        idle();
        assertEquals(List.of("198.51.100.0/255.255.255.0 office", "127.0.0.1/255.255.255.255"), rows());
        assertTrue(panelRules().containsAll(List.of("whitelist 127.0.0.1/255.255.255.255 ", "mode whitelist")));

        click(R.string.SWITCH_MODE);
        TestSupport.waitFor("deny mode", () -> policy().equals(policy(R.string.RESTRICT_POLICY_DENY)));
        idle();
        // Back in deny mode, the two deny rules are listed again.
        assertEquals(2, rows().size());
        assertTrue(panelRules().contains("mode blacklist"));

        // Another device removes the loopback allow rule: the next switch would shut the user out,
        // and the app offers to allow the user's address first.
        deleteElsewhere(server.accessRestriction.getAccessRules(AccessRule.AccessMode.AllowMode).get(1).ruleID);
        TestSupport.waitFor("the other device", () -> !panelRules().contains("whitelist 127.0.0.1/255.255.255.255 "));
        click(R.string.SWITCH_MODE);
        TestSupport.waitFor("the warning", () -> dialogMessage().endsWith(activity.getString(R.string.DIALOG_CHANGE_MODE_ERROR)));
        // Accepting the warning adds the user's address and then switches, as the next two checks
        // show.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("allow mode", () -> policy().equals(policy(R.string.RESTRICT_POLICY_ALLOW)));
        idle();
        assertTrue(panelRules().containsAll(List.of("whitelist 127.0.0.1/255.255.255.255 ", "mode whitelist")));
    }

    @Test
    public void aRefusedLoopbackRuleIsNotKeptForTheNextSwitch()
    {
        // Another device has put the panel in allow mode without this address, so the loopback
        // rule is refused; then the panel is back in deny mode and the user switches again.
        StandIn.set("access.mode", "\"whitelist\"");
        click(R.string.SWITCH_MODE);
        // The refusal shows up as an ERROR status on server.card.
        TestSupport.waitFor("the refusal", () -> server.card.getStatus() == HasStatus.Status.ERROR);
        StandIn.set("access.mode", "\"blacklist\"");

        click(R.string.SWITCH_MODE);
        // The wait also stops on any dialog, so an unexpected error fails at the next assertion
        // instead of waiting for a mode change.
        TestSupport.waitFor("allow mode", () -> policy().equals(policy(R.string.RESTRICT_POLICY_ALLOW)) || !dialogMessage().isEmpty());
        assertEquals("", dialogMessage());
        assertTrue(panelRules().containsAll(List.of("whitelist 127.0.0.1/255.255.255.255 ", "mode whitelist")));
    }
}
