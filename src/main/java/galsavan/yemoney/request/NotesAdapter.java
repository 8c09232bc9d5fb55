/*
 * Fills each row of the notes list from a note map, reading notes_text and notes_date, and gives
 * its delete button a listener that sends a deletenote request for that note. Before the request
 * goes out, the row's position is stored in the static NotesActivity.selectedPosition. The reply
 * is delivered to the activity as the task's resultListener, so that static value is how the
 * activity learns which row the reply concerns.
 */
package galsavan.yemoney.request;

import galsavan.yemoney.NotesActivity;
import galsavan.yemoney.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The notes list's rows: text, date and a delete control that asks the portal to remove the note.
 */
public class NotesAdapter extends ArrayAdapter<HashMap<String, String>> {

    private final int resource;
    private final NotesActivity activity;

    public NotesAdapter(Context context, int resource, ArrayList<HashMap<String, String>> notes, NotesActivity activity) {
        super(context, resource, notes);
        this.resource = resource;
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when the list offers one; the layout is inflated only for
        // new rows.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final HashMap<String, String> note = getItem(position);
        ((TextView) convertView.findViewById(R.id.txtnotetext)).setText(note.get("notes_text"));
        ((TextView) convertView.findViewById(R.id.txtnotedate)).setText(note.get("notes_date"));
        convertView.findViewById(R.id.btndeletenote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is set before the request is sent. A second delete clicked before the first
                // reply arrives overwrites it.
                NotesActivity.selectedPosition = String.valueOf(position);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("notes_id", note.get("notes_id"));
                ServerRequestTask task = new ServerRequestTask(activity, params, null, null, "deletenote");
                task.resultListener = activity;
                task.execute(AppHelper.pairOf("android/deleteNote", "POST"));
            }
        });
        return convertView;
    }
}
