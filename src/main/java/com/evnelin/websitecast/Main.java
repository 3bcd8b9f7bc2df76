/*
 * Runs the home screen, where a link is typed or picked from a history list and opened in the Site
 * activity. The file also holds the static dialog, clipboard and parsing helpers that the screen
 * uses. onCreate builds the DBHelper, loads the history newest first into a RecentAdapter and
 * wires the click handlers. Until the access setting reads at least 1, it also shows a terms
 * dialog that either records acceptance or closes the activity. onStart reloads the list from the
 * database each time the screen becomes visible. The msg overloads all lead into one ten-argument
 * builder, and dialog choices come back through the Listener callback.
 */
package com.evnelin.websitecast;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class Main
        extends AppCompatActivity {
    static String ABOUT = "This app allows you to cast or play video and audio from most website players or links.\n\nNo annoying in-app ads.\n\nCreated by Jane Doe\nTwitter @example_dev\nhttp://appmaker.example\nIcons from https://icons8.com\n201704220547";
    Context context;
    DBHelper dbHelper;

    EditText link;
    Button go;
    TextView clear;
    ListView recent;
    RecentAdapter recentAdapter;
    /**
     * At first this is the same list object the adapter wraps; onStart later points it at a fresh
     * query result.
     */
    List<Recent> recentList;

    /**
     * Runs after onCreate on first show and again on every return to this screen. It rereads all
     * rows, newest id first. clear and addAll rewrite the list the adapter was built with, which
     * getView also reads through items.
     */
    @Override
    public void onStart() {
        super.onStart();

        // refresh adapter
        if (recentAdapter != null) {
            recentList = dbHelper.getRecent(null, null, "_id DESC", null);
            recentAdapter.clear();
            recentAdapter.addAll(recentList);
            recentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_about:
                msg(context, "About", ABOUT);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // UI BINDING
        setContentView(R.layout.activity_main);
        // The activity itself is the context for the dialogs, and the terms cancel callback casts
        // it back to Activity to finish it.
        context = Main.this;

        // GETTING SQLite DB
        dbHelper = new DBHelper(context);

        // GETTING RECENT
        recentList = dbHelper.getRecent(null, null, "_id DESC", null);
        recentAdapter = new RecentAdapter(context, recentList);

        // UI OBJECTS
        link = findViewById(R.id.link);
        go = findViewById(R.id.go);
        clear = findViewById(R.id.clear);
        recent = findViewById(R.id.recent);
        recent.setAdapter(recentAdapter);
        recentAdapter.notifyDataSetChanged();

        // CHECK ACCESS
        int access = toInt(dbHelper.getSetting(DBHelper.SETTING_ACCESS));
        if (access < 1) {
            String terms = getResources().getString(R.string.terms);
            Listener onAccept = new Listener() {
                @Override
                public void call(Object... vals) {
                    dbHelper.setSetting(DBHelper.SETTING_ACCESS, "1");
                }
            };
            Listener onCancel = new Listener() {
                @Override
                public void call(Object... vals) {
                    ((Activity) context).finish();
                }
            };
            // Not cancellable, so back or outside taps cannot close it without a choice; Nope!
            // finishes the activity.
            msg(context, "Karibu!", terms, false, "Continue", "Nope!", onAccept, onCancel);
        }

        // CLICK LISTENERS
        recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter rather than recentList, because onStart
                // replaces recentList with a different list.
                Recent recent = (Recent) parent.getAdapter().getItem(position);
                openLink(context, recent.getUrl());
            }
        });
        recent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Recent recent = (Recent) parent.getAdapter().getItem(position);
                // The handler below lowercases the chosen label and compares it with
                // String.matches, which must match the whole string. Renaming an option here
                // therefore means changing the comparison too.
                String[] options = {"Open", "Edit", "Delete"};
                options(context, options, new Listener() {
                    @Override
                    public void call(Object... vals) {
                        String opt = vals[0].toString().trim();
                        if (opt.toLowerCase().matches("open")) {
                            openLink(context, recent.getUrl());
                        } else if (opt.toLowerCase().matches("edit")) {
                            editRecent(recent);
                        } else if (opt.toLowerCase().matches("delete")) {
                            Listener onConfirm = new Listener() {
                                @Override
                                public void call(Object... vals) {
                                    // Deletes the row by id first, then removes the same object
                                    // from the adapter so the list updates without a reload.
                                    dbHelper.deleteRecent(recent.getId());
                                    recentAdapter.remove(recent);
                                    recentAdapter.notifyDataSetChanged();
                                }
                            };
                            confirm(context,
                                    "Delete Link?", "Are you sure you want to delete this link: " + recent.getTitle() + " (" + recent.getUrl() + ")",
                                    onConfirm
                            );
                        }
                    }
                });

                return true;
            }
        });
        go.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = link.getText().toString().trim();
                        if (!url.toLowerCase().matches("^\\w+://.*")) {
                            url = "http://" + url;
                        }
                        link.setText(url);
                        openLink(context, url);
                    }
                }
        );
        clear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation only when there is something to clear; otherwise
                        // it just shows a toast.
                        if (recentAdapter.getCount() > 0) {

                            Listener onConfirm = new Listener() {
                                @Override
                                public void call(Object... vals) {
                                    // Empties the table first, then the adapter, so the screen
                                    // matches the database.
                                    dbHelper.resetRecent();
                                    recentAdapter.clear();
                                    recentAdapter.notifyDataSetChanged();
                                }
                            };
                            confirm(context,
                                    null, "Are you sure you want to clear recent links?",
                                    onConfirm
                            );
                        } else {
                            Toast.makeText(context, "No recent links...", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Starts the Site activity with the url under the "url" extra.
     */
    static void openLink(Context context, String url) {
        Intent site = new Intent(context, Site.class);
        site.putExtra("url", url);
        context.startActivity(site);
    }

    /**
     * Walks the list from its end backwards. A blank line goes before each entry once the text
     * holds something non-blank. The result shows in a scrollable, selectable dialog, and null or
     * empty logs give an empty dialog.
     */
    static void showLogs(Context context, List<String> logs) {
        String logs_text = "";

        if (logs != null && logs.size() > 0) {
            for (int i = logs.size() - 1; i >= 0; i--) {
                logs_text += logs_text.trim().length() < 1 ? logs.get(i) : "\n\n" + logs.get(i);
            }
        }

        alertText(context, logs_text);
    }

    /**
     * Shows a dialog with title and url fields prefilled from the item.
     */
    private void editRecent(Recent editItem) {

        AlertDialog.Builder editDialog = new AlertDialog.Builder(context);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.setMargins(10, 5, 10, 5);
        final EditText title = new EditText(context);
        final EditText url = new EditText(context);

        title.setHint(getResources().getString(R.string.title));
        title.setLayoutParams(fieldParams);
        title.setText(editItem.getTitle());

        url.setHint(getResources().getString(R.string.link));
        url.setLayoutParams(fieldParams);
        url.setText(editItem.getUrl());

        LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setLayoutParams(wrapperParams);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(title);
        wrapper.addView(url);

        editDialog.setTitle(getResources().getString(R.string.edit_link));
        editDialog.setView(wrapper);

        editDialog.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String save_title = title.getText().toString().trim();
                        String save_url = url.getText().toString().trim();

                        // save
                        dbHelper.saveRecent(editItem.getId(), save_title, save_url);
                        editItem.setUrl(save_url);
                        editItem.setTitle(save_title);

                        // refresh list
                        recentAdapter.notifyDataSetChanged();

                        dialog.cancel();
                    }
                }
        );
        editDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        editDialog.setCancelable(true);

        AlertDialog alert = editDialog.create();
        alert.show();
    }

    // parses a number from the string, -1 when that fails
    static int toInt(String number) {
        int parsedInt = -1;
        try {
            // Everything except digits and dots is removed first, so "x7" parses as 7. A null
            // argument throws a NullPointerException inside the try, so it also yields -1.
            number = number.replaceAll("[^0-9\\.]", "");
            parsedInt = Integer.parseInt(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedInt;
    }

    /**
     * Shows a non-cancellable dialog where Yes runs onConfirm and Cancel only closes it.
     */
    static void confirm(Context context,
                        String title,
                        String msg,
                        Listener onConfirm) {
        msg(context,
                title,
                msg,
                false,
                "Yes",
                "Cancel",
                onConfirm,
                null
        );
    }

    /**
     * Shows the strings as tappable items. The dialog is dismissed first, then the chosen text is
     * passed as the only vals element: tapping the second of Open, Edit and Delete calls onClick
     * with "Edit".
     */
    static void options(final Context context,
                        final String[] options,
                        final Listener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(
                options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onClick != null) {
                            onClick.call(options[which]);
                        }
                    }
                }
        );
        builder.show();
    }

    /**
     * The ScrollView lets long content scroll, and selectable text lets the user copy from the
     * dialog.
     */
    static void alertText(Context context, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 5);
        final TextView logsText = new TextView(context);
        logsText.setTextSize(12);
        logsText.setLayoutParams(layoutParams);
        logsText.setTextIsSelectable(true);
        logsText.setText(content);
        ScrollView wrapper = new ScrollView(context);
        wrapper.setPadding(20, 20, 20, 10);
        wrapper.addView(logsText);
        builder.setTitle(null);
        builder.setView(wrapper);
        builder.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        builder.setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Puts plain text with the given label on the primary clipboard and confirms with a short
     * toast.
     */
    static void copy(Context ctx,
                     String label,
                     String string) {
        ClipboardManager clipboard = (ClipboardManager)
                ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, string);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ctx, "Copied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a cancellable message with a single "Ok" button and no callbacks.
     */
    static void msg(Context context,
                    String title,
                    String msg) {
        msg(context,
                title,
                msg,
                true,
                null,
                "Ok",
                null,
                null
        );
    }

    /**
     * Same as the full form, without the neutral button.
     */
    static void msg(Context context,
                    String title,
                    String msg,
                    boolean cancellable,
                    String acceptText,
                    String cancelText,
                    Listener onAccept,
                    Listener onCancel) {

        msg(context,
                title,
                msg,
                cancellable,
                acceptText,
                cancelText,
                onAccept,
                onCancel,
                null,
                null
        );
    }

    /**
     * The positive button is added only when both acceptText and onAccept are set, and the neutral
     * one only when both extraText and onExtra are set. The negative button is always present,
     * labelled "Cancel" when cancelText is null. Each button runs its callback with no arguments,
     * then cancels the dialog.
     */
    static void msg(Context context,
                    String title,
                    String msg,
                    boolean cancellable,
                    String acceptText,
                    String cancelText,
                    Listener onAccept,
                    Listener onCancel,
                    String extraText,
                    Listener onExtra) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(cancellable);
        if (onAccept != null && acceptText != null) {
            dialog.setPositiveButton(acceptText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onAccept.call();
                    dialog.cancel();
                }
            });
        }
        dialog.setNegativeButton(cancelText == null ? "Cancel" : cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (onCancel != null) {
                    onCancel.call();
                }
                dialog.cancel();
            }
        });

        // optional extra button
        if (extraText != null && onExtra != null) {
            dialog.setNeutralButton(extraText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    onExtra.call();
                    dialog.cancel();
                }
            });
        }

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * msg buttons call this with no values; options passes the chosen label as vals[0].
     */
    interface Listener {
        void call(Object... vals);
    }

    /**
     * Holds one row of the recent table (_id, _title and _url), filled by DBHelper.getRecent.
     */
    static class Recent {
        private int Id;
        private String title;
        private String url;

        public Recent() {

        }

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    private class RecentAdapter
            extends ArrayAdapter<Recent> {
        private final Context context;
        private final List<Recent> items;

        RecentAdapter(Context context, List<Recent> items) {
            // The resource id -1 is never used, because getView inflates its own recent_item
            // layout.
            super(context, -1, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call; contentView is not reused.
            View rowView = inflater.inflate(R.layout.recent_item, parent, false);
            TextView title = rowView.findViewById(R.id.title);
            TextView url = rowView.findViewById(R.id.url);
            Recent item = items.get(position);
            title.setText(item.getTitle());
            url.setText(item.getUrl());
            return rowView;
        }
    }
}
