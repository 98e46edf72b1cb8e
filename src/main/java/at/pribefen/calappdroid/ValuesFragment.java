/*
 * Shows live channel values in a grid and owns the background ValueEventListener that feeds them.
 * The listener posts result lists to a static handler, and ValueEventHandler passes them on that
 * handler's thread to handleReceivedValuesEvent. That method updates the Channels model and
 * refreshes the grid when page 0 is shown. It also reports liveness, the reference/work page state
 * and the progress dialog to MainActivity. onCreateView must run before any values arrive, because
 * it creates the Channels and finds the grid, and mainActivity must hold a value by then too.
 */
package at.pribefen.calappdroid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValuesFragment extends Fragment {
    static final private String DEBUG_TAG = "ValuesFragment";
    GridView gridView;

    Channels channels;
    ValueEventListener valueEventListener;
    MainActivity mainActivity;
    ArrayList channelNames;
    /**
     * Static, so all instances share it; stopListenToEvents clears any queued messages and sets it
     * to null.
     */
    public static Handler _handler;



    /**
     * Builds the adapter on first use and afterwards only asks it to refresh, so channelNames and
     * channels are bound to the adapter just once.
     */
    private void updateGridValues() {
        if (gridView.getAdapter() == null) {
            Context context = getContext();

            ValuesGridAdapter gridViewAdapter = new ValuesGridAdapter(context, channelNames, this.channels);

            gridView.setAdapter(gridViewAdapter);
        } else {
            ((ValuesGridAdapter)gridView.getAdapter()).refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new Channels is made each time the view is created, so values from an earlier view are
        // dropped.
        this.channels = new Channels();

        View rootView = inflater.inflate(R.layout.fragment_values, container, false);

        gridView = rootView.findViewById(R.id.gridView);
        return rootView;
    }

    public void handleReceivedValuesEvent(List<IndiComTCPCommands.RTPOnlineResult> rtpresults) throws Exception {

        //update timestamp. is used for the connection state
        if (rtpresults == null)
            return;

        // Set before the size check, so even an empty list counts as a sign of life.
        mainActivity.lastAliveTime = new Date();

        int numValuesAvailable = rtpresults.size();
        if (numValuesAvailable > 0) {
            channels.processNewValuesReply(rtpresults);
            // The grid is redrawn only while the pager shows page 0; other pages still get the
            // model update.
            if (mainActivity.pager.getCurrentItem() == 0)
                updateGridValues();

            //check which page is shown
            mainActivity.toggleWorkReferenceSideImage(channels.checkIsReferenceOrWorkpage());

            mainActivity.showProgressDialog(false);
        }
    }

    /**
     * Bound to the looper of the thread that creates it, which is where handleMessage runs.
     */
    private static class ValueEventHandler extends Handler {
        // The weak reference is necessary to prevent a memory leak
        private final WeakReference<ValuesFragment> fragmentReference;


        public ValueEventHandler(ValuesFragment theValuesFragment) {
            // The weak reference is necessary to prevent a memory leak
            fragmentReference = new WeakReference<ValuesFragment>(theValuesFragment);
        }


        @Override
        public void handleMessage(Message msg) {
            ValuesFragment fragment = fragmentReference.get();

            if (fragment != null) {
                try {
                    // Every message's obj is cast to a result list regardless of msg.what; a
                    // ClassCastException lands in the catch below and is only logged.
                    fragment.handleReceivedValuesEvent((List<IndiComTCPCommands.RTPOnlineResult>)msg.obj);

                    super.handleMessage(msg);

                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "listenToValueEvents - Exception " + e.getMessage()  );
                }
            }

        }
    }


    public Handler getHandler() {
        // Returns a new handler on each call; messages already sent to an earlier one still go to
        // that one.
        return new ValueEventHandler(this);
    }

    /**
     * Starts a listener when none exists. Otherwise it starts a replacement only when the current
     * one has ended or is itself the caller; a live listener called from another thread is left
     * alone.
     */
    public void listenToValueEvents() {
        Log.w("ListenToValue", "start");
        if (valueEventListener == null) {
            FragmentActivity fragmentActivity = getActivity();
            _handler = getHandler();

            valueEventListener = new ValueEventListener(_handler, fragmentActivity, this);

            valueEventListener.start();
            Log.w("ListenToValueEvents", "Start Thread");
        } else {
            Log.w("ListenToValueEvents", "Else Thread not alive");
            // A thread runs once, so an ended listener, or one asking from its own thread after an
            // error, is replaced by a new one.
            if (valueEventListener != null && (!valueEventListener.isAlive() || valueEventListener == Thread.currentThread())) {
                valueEventListener = new ValueEventListener(_handler, getActivity(), this);
                valueEventListener.start();
            }
        }
    }

    public void stopListenToEvents() {
        if (valueEventListener != null) {
            valueEventListener.stopThread();
            // Spins until the thread has ended. The listener checks running only between receives,
            // so this can last up to its 5 s receive timeout.
            while (valueEventListener.isAlive()) {}

            valueEventListener = null;

            if (_handler != null) {
                // Drops results that are already queued, so none are delivered after stopping.
                _handler.removeCallbacksAndMessages(null);
                _handler  = null;
            }
        }
    }

    public void clearValues() {
        // If listOfValues is null, a fresh Channels replaces the old one instead; if channels is
        // null, nothing happens.
        if (channels != null) {
            if (channels.listOfValues != null) {
                //Clear the values - reset the position
                channels.listOfValues.clear();
                updateGridValues();
            } else {
                channels = new Channels();
            }
        }
    }

    public ArrayList getChannelNames() {return channelNames;}


    public void setParamNamesForChannels(byte[] eventbytes) {
        try {
            channels.processNewParamNamesReply(eventbytes);
        } catch (Exception e){
            Log.e(DEBUG_TAG, "setParameterNamesForChannels:"+e.getMessage());
        }
    }

    /**
     * Stores the text in the arguments bundle under "msg", which the framework keeps when it
     * recreates the fragment.
     */
    public static ValuesFragment newInstance(String text) {
        ValuesFragment f = new ValuesFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

}
