/*
 * Shows a home screen of a background image with four buttons placed over it. onCreate sets the
 * layout, passes true to setExitOnDoubleBack, and has initViews find the views and route all four
 * buttons' clicks to onClick. Only the quick-sign button leads anywhere, to SignActivity. Each
 * onResume posts a pass that places the buttons once the background has a size.
 */
package com.pelnolix.activitys.index;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnolix.R;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.activitys.ad.SignActivity;

public class IndexActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backgroundImage;
    private Button quickSignButton;
    private Button quickCopyButton;
    private Button photoPrintButton;
    private Button quickPrintButton;

    public void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.iv_background);
        quickSignButton = (Button) findViewById(R.id.btn_quick_sign);
        quickCopyButton = (Button) findViewById(R.id.btn_quick_copy);
        quickPrintButton = (Button) findViewById(R.id.btn_quick_print);
        photoPrintButton = (Button) findViewById(R.id.btn_photo_print);

        quickCopyButton.setOnClickListener(this);
        quickSignButton.setOnClickListener(this);
        quickPrintButton.setOnClickListener(this);
        photoPrintButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the quick-sign id is handled, so clicks on the other three registered buttons do
        // nothing here.
        int id = view.getId();
        if (id == R.id.btn_quick_sign) {
            startActivity(new Intent(IndexActivity.this, SignActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        setExitOnDoubleBack(true);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Place the buttons relative to the background, which is laid out for a 640x1136 design
        backgroundImage.post(new Runnable() {
            @Override
            public void run() {
                int width = backgroundImage.getWidth();
                int height = backgroundImage.getHeight();

                // Multiplying before dividing keeps integer math from truncating the ratio to 0.
                // Each button's centre lands on a design point. For a 1080x1920 background, x =
                // 1080*320/640 = 540 and y = 1920*420/1136 = 709, each less half the button's
                // size.
                quickSignButton.setX(width * 320 / 640 - quickSignButton.getWidth()/2);
                quickSignButton.setY(height * 420 / 1136 - quickSignButton.getHeight()/2);
                quickCopyButton.setX(width * 87 / 640 - quickCopyButton.getWidth()/2);
                quickCopyButton.setY(height * 311 / 1136 - quickCopyButton.getHeight()/2);
                quickPrintButton.setX(width * 405 / 640 - quickPrintButton.getWidth()/2);
                quickPrintButton.setY(height * 595 / 1136 - quickPrintButton.getHeight()/2);
                photoPrintButton.setX(width * 455 / 640 - photoPrintButton.getWidth()/2);
                photoPrintButton.setY(height * 303 / 1136 - photoPrintButton.getHeight()/2);
            }
        });
    }
}
