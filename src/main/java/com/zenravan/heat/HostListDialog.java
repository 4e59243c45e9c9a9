/*
 * Shows a modal list of discovered hosts and connects the engine to the one the user picks.
 * onStart builds a new adapter and fills it from heatEngine.getAvailHosts(); onStop drops the
 * adapter and the activity, so refreshHosts and the click handlers only work between those two
 * calls. Each entry shows only the part of a host name before the first "[", and a click maps that
 * label back to a host by trimming the names the same way. The disconnect button tells the engine
 * to connect to an empty host on port 0.
 */
package com.zenravan.heat;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenravan.heat.activities.SynthActivity;
import com.zenravan.heat.full.R;
import com.zenravan.heatengine.heatEngine;

import java.util.ArrayList;

/**
 * This modal dialog implements the HostInstance selection list.
 */
public class HostListDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set by the constructor and set to null again in onStop.
     */
    private SynthActivity activity = null;
    private ArrayAdapter<String> adapter = null;

    public HostListDialog(SynthActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /*
     * Refresh the list of available HostInstances,
     * using com.zenravan.heatengine.heatEngine.getAvailHosts()
     */
    public void refreshHosts() {
        // Needs a non-null adapter, i.e. a call after onStart and before onStop; callers can check
        // with isAdapterNull.
        ArrayList<com.zenravan.heatengine.ConnectionInfo> hosts = heatEngine.getAvailHosts();

        adapter.clear();

        for(int i = 0; i < hosts.size(); i++) {
            String name = hosts.get(i).name;

            // Parse, example format 'Heat on [Samsung Galaxy Tab 7"]'
            String[] names = name.split("\\[");
            // split always returns at least one element, so names[0] is the text before the first
            // "[": 'Heat on [Tab 7"]' gives 'Heat on ', trailing space kept.
            if(names.length > 0) name = names[0];

            adapter.add(name);
        }

        adapter.notifyDataSetChanged();
    }

    public Boolean isAdapterNull() {
        return adapter == null;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btDisconnect) {
            // Disconnects by passing an empty host, port 0 and an empty name to the engine.
            AppController.getInstance().getEngine().connectToHostInstance("", 0, "");
            activity.dismissHostDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hostlist);

        findViewById(R.id.btConnect).setOnClickListener(this);
        findViewById(R.id.btDisconnect).setOnClickListener(this);

        ListView list = (ListView)findViewById(R.id.hostlist);
        list.setClickable(true);
        list.setOnItemClickListener(this);

        setTitle(getContext().getResources().getString(R.string.selecthostinstance));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String selectedName = adapterView.getItemAtPosition(i).toString();

        Boolean connected = false;
        ArrayList<com.zenravan.heatengine.ConnectionInfo> hosts = heatEngine.getAvailHosts();

        // The list is fetched again, so a host that vanished since the last refresh is not found.
        // If two hosts share the same trimmed label, the first one wins.
        for(int n = 0; n < hosts.size(); n++) {
            String name = hosts.get(n).name;

            // Parse, example format 'Heat on [Samsung Galaxy Tab 7"]'
            String[] names = name.split("\\[");
            if(names.length > 0) name = names[0];

            if(name.equals(selectedName)) {
                String ip = hosts.get(n).host;
                int port = hosts.get(n).port;
                // The engine gets the full, untrimmed name, not the label shown in the list.
                name = hosts.get(n).name;

                activity.dismissHostDialog();
                connected = true;

                AppController.getInstance().getEngine().connectToHostInstance(ip, port, name);
                break;
            }
        }

        if(!connected) {
            // We tried to connect to something that doesn't exist (anymore)
            // Refresh to display a current list of hosts...
            refreshHosts();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new adapter on each start, since onStop discards the old one.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        ((ListView)findViewById(R.id.hostlist)).setAdapter(adapter);
        refreshHosts();
    }

    @Override
    protected void onStop() {
        // Releases references once the dialog stops; a later refreshHosts call needs onStart to
        // run first.
        adapter = null;
        activity = null;
        super.onStop();
    }
}
