/*
 * A screen for renaming or deleting one worker, named by the "workerId" intent extra. onCreate
 * loads that worker from the shared AppSession and shows its name in the text field. The OK button
 * saves a non-empty name through the session's repository, and the delete button removes the
 * worker once the user confirms. The cancel menu action leaves without writing anything. Every
 * exit opens WorkerEntryActivity and finishes this screen, and the back key is swallowed, so the
 * buttons are the only way out.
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
import android.widget.Button;
import android.widget.EditText;

import app.db.ManagementDBHelper;

import app.model.KeyValue;

import app.session.AppSession;

import logging.ActivityLogger;

//  プログラム名：  作業者名の更新  WorkerEditActivity.java
public class WorkerEditActivity extends Activity {

    /**
     * Singleton session that supplies worker lookup and the ManagementDBHelper repository.
     */
    private AppSession session;
    private ActivityLogger logger;
    /**
     * Set in onCreate; the cancel button reads worker.key from it, so onCreate must have run
     * first.
     */
    private KeyValue worker;

    /**
     * Consumes only the back key's ACTION_DOWN by returning true, so the default back handling
     * never runs; all other keys and actions pass to super.
     */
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
     * Passing 0, 0 after super.finish turns off the closing animation for every exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition( 0, 0 );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_edit);
        Intent currentIntent = this.getIntent();

        this.session = AppSession.getInstance();
        this.logger = ActivityLogger.getInstance();

        final EditText nameEdit = (EditText) findViewById( R.id.etWorkerName);

        // If the extra is missing this is 0, and 0 is passed to getWorker unchanged.
        final int workerId = currentIntent.getIntExtra("workerId", 0);
        Log.v("WorkerEditActivity", "intent workerId = " + workerId);
        worker = this.session.getWorker(workerId);
        nameEdit.setText(worker.value);
        final Button okButton = (Button) findViewById(R.id.btWorkerUpdate);
        // Saves only when the text is not empty; the text is not trimmed, so a name of only spaces
        // counts as non-empty and is saved.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String modifiedName = nameEdit.getText().toString();
                if (!modifiedName.isEmpty()) {
                    Log.v("WorkerEditActivity", modifiedName);
                    //create worker's item
                    KeyValue newWorker = new KeyValue();
                    newWorker.key = workerId;
                    newWorker.value = modifiedName;
                    ManagementDBHelper managementDB = session.getRepository();
                    // Writes the new name under the id from the intent; the KeyValue only carries
                    // the two values.
                    managementDB.updateWorkerName(newWorker.key, newWorker.value);
                    logger.logAction(WorkerEditActivity.this,"作業者名:" + modifiedName );
                    Intent intent = new Intent(WorkerEditActivity.this, WorkerEntryActivity.class);
                    // WorkerEntryActivity reads this same "workerId" key, so it starts with the
                    // edited worker as its current id.
                    intent.putExtra("workerId", workerId);
                    startActivity(intent);
                    //transit without animation
                    overridePendingTransition( 0, 0 );
                    // Finishing after startActivity takes this screen off the back stack, so the
                    // list screen does not return here.
                    finish();
                }else{
                    //warning message
                    new AlertDialog.Builder(WorkerEditActivity.this)
                            .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing the warning puts the cursor back in the empty
                                    // name field.
                                    nameEdit.requestFocus();
                                }
                            })
                            .setTitle("作業者の入力")
                            .setMessage("作業者の名前を入力してください。")
                            .show();
                }
            }
        });
        final Button deleteButton = (Button) findViewById( R.id.btWorkerDelete );
        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is deleted until the user presses "はい" in this dialog.
                new AlertDialog.Builder( WorkerEditActivity.this )
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logger.logAction(WorkerEditActivity.this,"作業者名更新画面.削除");

                                ManagementDBHelper managementDB = session.getRepository();

                                // 作業者削除
                                managementDB.deleteWorker( workerId );
                                Intent intent = new Intent( WorkerEditActivity.this, WorkerEntryActivity.class );
                                // WorkerEntryActivity reads only "workerId" and "mode", so it
                                // opens with workerId -1 and mode 0 after a delete.
                                intent.putExtra("remover_id",0);
                                startActivity( intent );
                                finish();
                            }
                        })
                        .setTitle("作業者削除")
                        .setNegativeButton("いいえ",null) // do nothing
                        .setMessage("表示している作業者を、削除しますか?")
                        .show();
            }
            }
        );

    }

    /**
     * The cancel item's action view is cast to a Button and made transparent; its click returns to
     * WorkerEntryActivity with the original worker's key and does not touch the database.
     */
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
        // Alpha 0 makes the button background fully transparent, so only its text shows.
        cancelButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WorkerEditActivity.this, WorkerEntryActivity.class);
                intent.putExtra("workerId", worker.key);
                startActivity(intent);
                overridePendingTransition(0, 0);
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
     * The start and stop hooks only write verbose log lines; the other lifecycle overrides just
     * call super.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v("WorkerEditActivity", "onStart()");
    }

    @Override
    protected void onStop() {
        Log.v("WorkerEditActivity", "onStop()");
        super.onStop();
    }
}
