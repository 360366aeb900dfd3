/*
 * Shows one server log as HTML-rendered text in a pull-to-refresh scroll view. IP addresses
 * wrapped in logip tags become tappable links, and tapping one opens a popup to copy or block that
 * address. The hosting activity drives the fragment: onLogSelected swaps in a log file,
 * animateLoadLog and resetVisibility toggle the load button and progress bar, and onDataLoaded
 * re-renders after a request finishes. LogTagHandler builds the link spans during Html.fromHtml
 * and reports each tap with the span's offsets, from which the popup position and the ipAddress
 * field are computed. Blocking goes through the server's access restriction, first offering to
 * switch it to deny mode when it is in allow mode.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.gui.App;
import com.elrotec.plesk.mobile.gui.widget.ActionItem;
import com.elrotec.plesk.mobile.gui.widget.QuickAction;
import com.elrotec.plesk.mobile.gui.widget.server.ColorLinkSpan;
import com.elrotec.plesk.mobile.gui.widget.server.LinkAndSelectionMovementMethod;
import com.elrotec.plesk.mobile.gui.widget.server.PullToRefreshBase;
import com.elrotec.plesk.mobile.gui.widget.server.PullToRefreshScrollView;
import com.elrotec.plesk.mobile.logic.server.AccessRule;
import com.elrotec.plesk.mobile.logic.server.LogFile;
import com.elrotec.plesk.mobile.logic.server.Server;
import com.elrotec.plesk.mobile.logic.server.Utils;
import com.elrotec.plesk.mobile.network.RequestController;

import org.xml.sax.XMLReader;

public class LogViewFragment extends Fragment {

    /**
     * Action ids given to ActionItem and matched in the shared popup listener.
     */
    private static final int ACTION_BLOCK = 1;
    private static final int ACTION_COPY = 2;

    /**
     * Passed to every Html.fromHtml call so logip tags become clickable spans; it is created in
     * onActivityCreated, so onLogSelected and onDataLoaded must not run before that.
     */
    private LogTagHandler tagHandler;

    private Server server;

    private PullToRefreshScrollView pullRefreshView;
    private TextView logText;
    private LogFile logFile;

    private TextView emptyLogView;
    private Button loadButton;
    private ProgressBar loadProgress;

    /**
     * Text of the last tapped IP link, set in the link click handler before a popup shows and read
     * by the copy and block actions.
     */
    private String ipAddress;
    /**
     * actionMenu offers copy and block; actionMenuCopy offers only copy and is used when
     * AccessRule.canBlockIP rejects the address.
     */
    private QuickAction actionMenu;
    private QuickAction actionMenuCopy;

    /**
     * Shown while the access mode change runs; onResume also checks it.
     */
    private ProgressDialog changeModeProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_log_view,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity's intent must carry an "id" extra naming a known server; without a match
        // the fragment fails at once with an exception.
        server = App.getInstance().getServerById(getActivity().getIntent()
                .getExtras().getLong("id"));

        if (server == null) {
            throw new IllegalArgumentException(
                    "Server was not specified before starting activity");
        }

        logText = (TextView) getView().findViewById(R.id.logText);
        setupSelectionSupport();

        actionMenu = new QuickAction(getActivity(), QuickAction.HORIZONTAL);
        actionMenu.addActionItem(new ActionItem(ACTION_COPY,
                getString(R.string.BUTTON_COPY)));
        actionMenu.addActionItem(new ActionItem(ACTION_BLOCK,
                getString(R.string.BUTTON_BLOCK)));
        actionMenuCopy = new QuickAction(getActivity(), QuickAction.HORIZONTAL);
        actionMenuCopy.addActionItem(new ActionItem(ACTION_COPY,
                getString(R.string.BUTTON_COPY)));

        // One listener serves both popups; the block case needs the server's current access mode,
        // the copy case only ipAddress.
        QuickAction.OnActionItemClickListener listener = new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case ACTION_BLOCK:
                        // In allow mode the user is asked to switch the server to deny mode
                        // instead of adding a rule; in any other mode the add-rule dialog opens
                        // with the tapped IP.
                        if (server.accessRestriction.getAccessMode() == AccessRule.AccessMode.AllowMode) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            ad.setTitle(R.string.DIALOG_LABEL_ATTENTION)
                                    .setMessage(R.string.DIALOG_CHANGE_MODE_TO_BLOCK)
                                    .setPositiveButton(R.string.SWITCH_MODE, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The mode change is started before the observer is
                                            // attached; the progress dialog closes on either the
                                            // change or the failure callback, and onResume closes
                                            // it if no request is in progress by then.
                                            server.accessRestriction.changeAccessMode(AccessRule.AccessMode.DenyMode);
                                            dialog.dismiss();
                                            changeModeProgress = new ProgressDialog(getActivity());
                                            changeModeProgress.setMessage(getString(R.string.LABEL_PLEASE_WAIT));
                                            changeModeProgress.show();
                                            server.accessRestriction.changeModeController.setDataObserver(new RequestController.DataObserver<Void>() {
                                                @Override
                                                public boolean onChange(RequestController<Void> source) {
                                                    changeModeProgress.dismiss();
                                                    return false;
                                                }

                                                @Override
                                                public boolean onFail(RequestController<Void> source) {
                                                    changeModeProgress.dismiss();
                                                    return false;
                                                }
                                            });

                                        }
                                    })
                                    .setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            ad.create().show();
                        } else {
                            // The hosting LogsActivity implements
                            // AddRuleFragment.AccessRulesObserver, and its onAccessRuleAdded
                            // submits the new rule.
                            AddRuleFragment.newInstance(ipAddress).show(getFragmentManager(), null);
                        }


                        break;
                    case ACTION_COPY:
                        // The ClipData clipboard API exists from Honeycomb on; older versions use
                        // the text-only android.text.ClipboardManager.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clip = (android.text.ClipboardManager)
                                    getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                            clip.setText(ipAddress);
                        } else {
                            android.content.ClipboardManager clipboard =
                                    (android.content.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                            android.content.ClipData clip =
                                    android.content.ClipData.newPlainText("Copied Text", ipAddress);
                            clipboard.setPrimaryClip(clip);
                        }
                        break;
                }
            }
        };

        actionMenu.setOnActionItemClickListener(listener);
        actionMenuCopy.setOnActionItemClickListener(listener);

        logText.setMovementMethod(LinkAndSelectionMovementMethod.getInstance());
        tagHandler = new LogTagHandler();

        tagHandler.setOnClickListener(new ColorLinkSpan.OnClickListener() {
            @Override
            public void onClick(View view, int spanStart, int spanEnd) {
                // The popup is anchored at the middle character of the link; a span from 10 to 20
                // gives offset 15.
                int middleOffset = (spanStart + spanEnd) / 2;
                //get screen position of pullRefreshView
                int[] interLocations = new int[2];
                pullRefreshView.getLocationOnScreen(interLocations);

                Layout ll = logText.getLayout();
                if (ll != null) {

                    // get pullRefreshView scroll position
                    int offset = pullRefreshView.getRefreshableView().getScrollY();

                    // Line top in text coordinates is baseline plus ascent, since ascent is
                    // negative. For baseline 40 and ascent -12 the top is 28; with the view
                    // scrolled by 100 and placed at screen y 200, vertInt is 28 - 100 + 200 = 128.
                    int line = ll.getLineForOffset(middleOffset);
                    int baseline = ll.getLineBaseline(line);
                    int ascent = ll.getLineAscent(line);
                    int horizInt = (int) ll.getPrimaryHorizontal(middleOffset);

                    // +interLocations[1] adds current position of text 'y' relative to top of the screen (desired)
                    // -offset substracts scrolled position of text 'y' (undesired)
                    int vertInt = baseline + ascent - offset + interLocations[1];
                    // The span offsets index the layout's text, so this substring is exactly the
                    // linked address.
                    CharSequence alink = ll.getText().subSequence(spanStart, spanEnd);

                    ipAddress = alink.toString();
                    int xPos = horizInt + view.getPaddingLeft();

                    // On tablets the popup is moved down by 30 dp, converted to pixels for the
                    // current density.
                    if (Utils.isTablet()) {
                        vertInt += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
                    }

                    if (AccessRule.canBlockIP(ipAddress)) {
                        actionMenu.show(view, xPos, vertInt);
                    } else {
                        actionMenuCopy.show(view, xPos, vertInt);
                    }
                }

            }
        });

        loadProgress = (ProgressBar) getView().findViewById(R.id.loadProgress);

        emptyLogView = (TextView) getView().findViewById(R.id.empty);
        loadButton = (Button) getView().findViewById(R.id.loadButton);

        pullRefreshView = (PullToRefreshScrollView) getView().findViewById(
                R.id.pullView);
        // Hidden until a non-empty log is shown by onLogSelected or onDataLoaded.
        pullRefreshView.setVisibility(View.GONE);

        // The host activity must implement OnRefreshListener2 for ScrollView; a failed cast is
        // rethrown with a message saying so.
        try {
            PullToRefreshBase.OnRefreshListener2<ScrollView> listener2 = (PullToRefreshBase.OnRefreshListener2<ScrollView>) getActivity();
            pullRefreshView.setOnRefreshListener(listener2);
        } catch (ClassCastException ex) {
            throw new ClassCastException(
                    "Logs activity should implement interface OnRefreshListener2<ScrollView>");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the mode-change progress dialog if it is still showing although the controller
        // reports no request in progress.
        if (changeModeProgress != null && changeModeProgress.isShowing() && !server.accessRestriction.changeModeController.isInProgress()) {
            changeModeProgress.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The menus were positioned from the old layout's coordinates, so they are closed when the
        // configuration changes.
        actionMenu.dismiss();
        actionMenuCopy.dismiss();
    }

    /**
     * Below Honeycomb only, this makes the log text focusable and long-clickable with no key
     * listener, and places the cursor where the user touches so a selection can start there.
     */
    private void setupSelectionSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // make the text selectable on old API levels
            logText.setInputType(0);
            logText.setKeyListener(null);
            logText.setSingleLine(false);
            logText.setFocusableInTouchMode(true);
            logText.setFocusable(true);
            logText.setClickable(true);
            logText.setLongClickable(true);
            logText.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    Layout layout = logText.getLayout();

                    if (layout != null) {
                        int line = layout.getLineForVertical((int) event.getY());
                        int offset = layout.getOffsetForHorizontal(line, event.getX());

                        // The cursor moves only when nothing is selected yet, so an existing
                        // selection survives the touch.
                        if (logText.getText() instanceof Spannable && !logText.hasSelection()) {
                            logText.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                            Selection.setSelection((Spannable) logText.getText(), offset);
                        }
                    }

                    // Returning false lets the TextView still handle the touch itself.
                    return false;
                }
            });
        }
    }

    /**
     * Called after a log request completes. It shows either the text or the empty view, re-renders
     * the whole log, and then places the selection so the view keeps the reader's place.
     */
    public void onDataLoaded() {
        pullRefreshView.setVisibility(logFile.isEmpty() ? View.GONE
                : View.VISIBLE);
        emptyLogView.setVisibility(logFile.isEmpty() ? View.VISIBLE
                : View.INVISIBLE);

        loadProgress.setVisibility(View.INVISIBLE);

        // Lengths before and after re-rendering tell how much text the request added.
        int oldTextLength = logText.length();

        logText.setText(Html.fromHtml(logFile.getHtmlRepresenation(), null,
                tagHandler), TextView.BufferType.SPANNABLE);

        int newTextLength = logText.length();

        // place the selection so that the previously visible text stays in view
        if (logText.getText() instanceof Spannable) {
            int scrollPosition = 0;

            // At the very top, with text added to a non-empty log, the cursor goes to the length
            // difference plus the start of the line just above the pull view's height in the
            // current layout. For 1000 old and 1500 new characters, that is 500 plus that line
            // start.
            if (pullRefreshView.getRefreshableView().getScrollY() == 0) {
                if (newTextLength > oldTextLength && oldTextLength != 0) {
                    scrollPosition = newTextLength - oldTextLength;
                    Layout layout = logText.getLayout();

                    if (layout != null) {
                        scrollPosition += layout.getLineStart(Math.max(
                                layout.getLineForVertical(pullRefreshView.getHeight()) - 1, 0));
                    }
                }

            } else {
                // Away from the top, the cursor goes to the last old character: 999 for 1000 old
                // characters, or 0 when the old text was empty.
                scrollPosition = Math.max(0, oldTextLength - 1);
            }

            // Clamped so the offset stays within the new text.
            scrollPosition = Math.min(scrollPosition, newTextLength);

            logText.requestFocus();
            Selection.setSelection((Spannable) logText.getText(), scrollPosition);
        }

        pullRefreshView.onRefreshComplete();
        // Pull-down is enabled along with pull-up only while the log reports more data;
        // LogsActivity maps pull-down to the reverse controller and pull-up to the direct one.
        pullRefreshView.setMode(logFile.hasMore() ? PullToRefreshBase.Mode.BOTH
                : PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
    }

    /**
     * Swaps the load button for the progress bar while a request runs; resetVisibility reverses
     * this and also ends any refresh animation.
     */
    public void animateLoadLog() {
        loadButton.setVisibility(View.INVISIBLE);
        loadProgress.setVisibility(View.VISIBLE);
    }

    public void resetVisibility() {
        loadButton.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.INVISIBLE);
        emptyLogView.setVisibility(View.INVISIBLE);
        pullRefreshView.onRefreshComplete();
    }

    /**
     * Replaces the displayed log without issuing a request, after showing the load button again. A
     * null log keeps the previous logFile and text but hides the scroll view.
     */
    public void onLogSelected(LogFile log) {
        resetVisibility();
        pullRefreshView
                .setVisibility(log != null && !log.isEmpty() ? View.VISIBLE
                        : View.GONE);

        if (log != null) {
            logFile = log;
            logText.setText(Html.fromHtml(logFile.getHtmlRepresenation(),
                    null, tagHandler), TextView.BufferType.SPANNABLE);

            pullRefreshView
                    .setMode(logFile.hasMore() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        }

        pullRefreshView.onRefreshComplete();
    }

    /**
     * Html.fromHtml calls handleTag for each tag it does not know; only logip is handled, and its
     * content becomes a ColorLinkSpan.
     */
    private class LogTagHandler implements Html.TagHandler {

        private ColorLinkSpan.OnClickListener listener;

        public void setOnClickListener(ColorLinkSpan.OnClickListener listener) {
            this.listener = listener;
        }

        public void handleTag(boolean opening, String tag, Editable output,
                              XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("logip")) {
                final int length = output.length();
                // The opening tag leaves a zero-length StrikethroughSpan marker at the current end
                // of output; SPAN_MARK_MARK keeps it at that offset as text is appended after it.
                if (opening) {
                    output.setSpan(new StrikethroughSpan(), length, length,
                            Spanned.SPAN_MARK_MARK);
                } else {
                    // On the closing tag, the newest marker gives the start; a marker at 5 with
                    // output length 13 yields a link from 5 to 13. Empty content, where start
                    // equals end, gets no link.
                    final StrikethroughSpan span = (StrikethroughSpan) getLast(
                            output, StrikethroughSpan.class);
                    final int where = output.getSpanStart(span);

                    output.removeSpan(span);

                    if (where != length) {
                        output.setSpan(new ColorLinkSpan(getResources()
                                .getColor(R.color.colored_textlink)) {
                            // where and length are final values captured by this span, so a tap
                            // reports this link's own offsets rather than the current end of the
                            // text.
                            @Override
                            public void onClick(View widget) {
                                if (listener != null) {
                                    listener.onClick(widget, where, length);
                                }
                            }
                        }, where, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

        }

        /**
         * Returns the last span of the given type anywhere in the text, or null when there is
         * none.
         */
        private Object getLast(Editable text, Class kind) {
            /*
             * This knows that the last returned object from getSpans() will be
             * the most recently added.
             */
            Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                return objs[objs.length - 1];
            }
        }

    }

}
