/*
 * Runs a caution-spot load in the background, then hands a fixed result string to a listener on
 * the UI thread.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.db.CarLookup;
import app.model.MapSpot;
import app.util.SrsUtil;

import java.util.ArrayList;

/**
 * Loads the caution spots through CarLookup off the UI thread. The result is always "Done", even when loading
 * failed, because exceptions are only logged.
 */
public class NotifyLoadTask extends AsyncTask<Void, Void, String> {

    private ArrayList<MapSpot> items;

    public NotifyLoadTask(Context context, ArrayList<MapSpot> items) {
        // The caller's own list is kept, not a copy, so anything loadCautionSpots does to it is
        // visible to the caller.
        this.items = items;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(Void... voids) {
        // Try-with-resources closes the CarLookup whether or not the load throws.
        try (
                CarLookup carLookup = new CarLookup()) {
            carLookup.loadCautionSpots(items);
        } catch (Exception e) {
            SrsUtil.logException("NotifyLoadTask", e);
        }
        return "Done";
    }

    @Override
    protected void onPostExecute(String res) {
        super.onPostExecute(res);
        // setListener must have been called before the task finishes, because the result goes
        // straight to listener.
        listener.onResult(res);
    }

    //////////////   リスナーの設定  ///////////////////////
    private NotifyLoadTask.NotifyResultListener listener;

    public static class NotifyResultListener {
        public void onResult(String res) {
        }
    }

    public void setListener(NotifyResultListener l) {
        this.listener = l;
    }

}
