/*
 * Lists files kept for offline use and opens one on request. onCreate fills OfflineFileAdapter
 * from UserPreferences. A "REAL_PATH" extra, whether on the launching intent or on a later one
 * delivered to onNewIntent, is passed to openFile. openFile hands a file that exists to another
 * app through ACTION_VIEW, or drops its row from the adapter when the file is gone.
 */
package com.pelnolix.activitys.yinpan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.pelnolix.R;
import com.pelnolix.adapters.OfflineFileAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.models.OfflineFile;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.UriPathUtils;

import java.io.File;
import java.util.List;

public class OfflineFileActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private OfflineFileAdapter adapter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The path is read from the intent argument, since getIntent() keeps returning the
        // launching intent unless setIntent is called.
        String realPath = intent.getStringExtra("REAL_PATH");
        if (realPath != null)
            openFile(realPath);
    }

    /**
     * The viewer needs a MIME type from UriPathUtils; when there is none, only a toast is shown
     * and the row stays in the list.
     */
    private void openFile(String realPath) {
        File file = new File(realPath);
        if (file.exists()) {
            String mimeType = UriPathUtils.getMimeType(realPath);
            if (mimeType == null) {
                Toast.makeText(OfflineFileActivity.this, R.string.yinpan_offline_cannot_open, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                // NEW_TASK makes the viewer app start in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(realPath)), mimeType);
                startActivity(intent);
            }
        } else {
            // The file is gone from storage, so drop it from the list
            adapter.removeByPath(realPath);
            Toast.makeText(OfflineFileActivity.this, R.string.yinpan_offline_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new OfflineFileAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_file);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        // The list is filled before openFile runs, so a missing file's row can be removed from a
        // populated adapter.
        List<OfflineFile> offlineFiles = UserPreferences.getOfflineFiles(this);
        adapter.setFiles(offlineFiles);
        String realPath = getIntent().getStringExtra("REAL_PATH");
        if (realPath != null)
            openFile(realPath);
    }
}
