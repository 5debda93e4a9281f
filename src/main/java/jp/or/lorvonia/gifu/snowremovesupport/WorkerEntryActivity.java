/*
 * A screen where the user picks an existing worker from a list or registers a new name, then
 * passes that worker's id on. The list comes from the session's workers and is shown through
 * WorkerListAdapter. The three exits are a list tap, OK with a new name, and cancel. Each builds
 * an intent to session.targetClass with mode 3 and the current workerId. When the incoming mode is
 * 6, 7 or 8, that intent goes back to the caller through setResult; otherwise it starts the next
 * activity. In both cases the screen then finishes, and the back key is swallowed.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import androidx.core.view.MenuItemCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.db.ManagementDBHelper;

import app.model.KeyValue;

import app.session.AppSession;

import adapter.WorkerListAdapter;

import logging.ActivityLogger;

import java.util.ArrayList;

//  プログラム名：  作業者の登録/選択  WorkerEntryActivity.java
public class WorkerEntryActivity extends Activity implements ListView.OnItemClickListener {

    private AppSession session;
    private ActivityLogger logger;
    /**
     * Starts as the "workerId" extra, or -1 if that extra is missing; it is replaced by the tapped
     * worker's id or by the id of a newly created record.
     */
    private int workerId;
    /**
     * Incoming mode, 0 when absent; only the values 6, 7 and 8 switch the exits from starting an
     * activity to returning a result.
     */
    private int mode;
    private WorkerListAdapter adapter = null;
    /**
     * Replaced in onCreate by session.getWorkers() before initList runs, so the adapter and
     * onItemClick share the same list.
     */
    private ArrayList<KeyValue> workers = new ArrayList<>();

    /**
     * Must run after workers is assigned, because the adapter is built with the current list
     * reference; this activity also receives the item clicks.
     */
    private void initList() {
        this.adapter = new WorkerListAdapter( this, R.layout.workerlist_item, this.workers );
        ListView listView = (ListView) this.findViewById(R.id.lvWorkers);
        listView.setAdapter( adapter );
        listView.setOnItemClickListener( this );
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.dispatchKeyEvent( event );
    }

    /**
     * Unlike the edit screen, no animation override is added here; each exit calls
     * overridePendingTransition itself just before finish.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_entry);
        Intent currentIntent = this.getIntent();

        this.session = AppSession.getInstance();
        this.logger = ActivityLogger.getInstance();

        final EditText nameEdit = (EditText) findViewById( R.id.etWorkerName);

        this.workerId = currentIntent.getIntExtra( "workerId", -1 );
        this.mode = currentIntent.getIntExtra( "mode", 0 );

        this.workers = this.session.getWorkers();

        initList();

        final Button okButton = (Button) findViewById(R.id.btWorkerEntryOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String workerName = nameEdit.getText().toString();
                if (!workerName.isEmpty()) {
                    Log.v("WorkerEntryActivity", workerName);
                    //create worker's item
                    KeyValue newWorker = new KeyValue();
                    newWorker.value = workerName;
                    ManagementDBHelper managementDB = session.getRepository();
                    // createWorkerRecord returns the new record's id, and that id is sent on in
                    // place of the incoming one.
                    workerId = managementDB.createWorkerRecord(newWorker);
                    logger.logAction(WorkerEntryActivity.this,"作業者名:" + workerName );
                    // The destination is whatever class the session currently holds in
                    // targetClass.
                    Intent intent = new Intent(WorkerEntryActivity.this, session.targetClass);
                    // Mode 3 is always sent, whatever mode this screen received.
                    intent.putExtra("mode", 3);
                    intent.putExtra("workerId", workerId);
                    // For example, opened with mode 7, the intent becomes RESULT_OK data for the
                    // caller; opened with mode 0, it is started as the next activity.
                    if (mode != 6 && mode != 7 && mode != 8) {
                        startActivity(intent); // open next activity
                    }else {
                        // setResult has to come before finish for the caller to receive it.
                        WorkerEntryActivity.this.setResult(RESULT_OK, intent);
                    }
                    overridePendingTransition(0, 0); //transit without animation
                    finish();
                }else{
                    //warning message
                    new AlertDialog.Builder(WorkerEntryActivity.this)
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    nameEdit.requestFocus();
                                }
                            })
                            .setTitle("作業者の入力")
                            .setMessage("作業者の名前を入力してください。")
                            .show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_cancel,menu);
        MenuItem menuItem = menu.findItem(R.id.action_cancel);
        MenuItemCompat.setShowAsAction( menuItem,MenuItem.SHOW_AS_ACTION_ALWAYS );
        Button cancelButton = (Button)MenuItemCompat.getActionView( menuItem );
        menuItem.setTitle("キャンセル");
        cancelButton.setText( "キャンセル");
        cancelButton.setTextSize(18.0f );
        cancelButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // Cancel still sends workerId, which is the incoming value or -1, because nothing has
        // changed it on this path; in result mode the caller gets RESULT_CANCELED with that
        // intent.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.logAction(WorkerEntryActivity.this,"作業者名選択:キャンセル");
                Intent intent = new Intent(WorkerEntryActivity.this, session.targetClass);
                intent.putExtra("mode", 3);
                intent.putExtra("workerId", workerId);
                if (mode != 6 && mode != 7 && mode != 8) {
                    startActivity(intent); // open next activity
                }else {
                    WorkerEntryActivity.this.setResult(RESULT_CANCELED,intent);
                }
                overridePendingTransition(0, 0); //transit without animation
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
        // Position indexes this.workers, the same list the adapter displays, so the tapped row
        // maps to that worker's key.
        this.workerId = this.workers.get(position).key;

        this.adapter.notifyDataSetChanged();

        Intent intent = new Intent(this, session.targetClass );
        intent.putExtra( "mode", 3 );
        intent.putExtra( "workerId", this.workerId);
        // The same mode test as the other exits decides between starting the target and returning
        // RESULT_OK.
        if ( mode != 6 && mode != 7 && mode != 8) {
            startActivity(intent); // open next activity
        }
        else {
            WorkerEntryActivity.this.setResult(RESULT_OK, intent);
        }

        //transit without animation
        overridePendingTransition( 0, 0 );

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only logs; onStop logs before calling super.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v("WorkerEntryActivity", "onStart()");
    }

    @Override
    protected void onStop() {
        Log.v("WorkerEntryActivity", "onStop()");
        super.onStop();
    }
}
