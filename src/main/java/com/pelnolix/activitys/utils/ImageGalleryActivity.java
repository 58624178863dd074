/*
 * Shows a swipeable gallery of images that arrive as a JSON list in the "imagePaths" extra, opens
 * it at "clickIndex", and lets the user delete pages. The imageItems list is shared by the pager
 * setup, the delete handler and onBackPressed. onBackPressed hands the possibly shortened list
 * back as JSON under the same key, so the caller learns which images remain. The title shows the
 * current position over the list size.
 */
package com.pelnolix.activitys.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnolix.R;
import com.pelnolix.adapters.ViewPagerAdapter;
import com.pelnolix.activitys.BaseActivity;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.helpers.BitmapSampler;
import com.pelnolix.helpers.UriPathUtils;

import java.util.List;

public class ImageGalleryActivity extends BaseActivity {

    private ViewPager viewPager;

    private ViewPagerAdapter adapter;

    private List<UriPathUtils.ImageItem> imageItems;

    private int startIndex;

    public void setupViewPager(){
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        adapter = new ViewPagerAdapter();
        viewPager.setAdapter(adapter);

        // Each image is decoded up front, sampled against a 1000 pixel bound, and wrapped in its
        // own full-size ImageView page in list order, so an adapter index matches a list index.
        for(UriPathUtils.ImageItem item : imageItems){
            ImageView imageView = new ImageView(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            imageView.setLayoutParams(params);
            Bitmap bitmap = BitmapSampler.decodeSampledBitmap(item.path,1000);
            imageView.setImageBitmap(bitmap);

            adapter.addView(imageView);
        }
        setTitle("1/" + imageItems.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setTitle(position + 1 + "/" + imageItems.size());
            }
        });
        // The listener is attached before the jump to startIndex, so a non-zero start fires
        // onPageSelected and corrects the "1/N" title; false skips the scroll animation.
        viewPager.setCurrentItem(startIndex,false);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back reports RESULT_OK with the current list even when nothing was deleted.
        intent.putExtra("imagePaths", BaseRequest.gson.toJson(imageItems));
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String imageItemsJson = getIntent().getStringExtra("imagePaths");
        this.imageItems = BaseRequest.gson.fromJson(imageItemsJson, new com.google.gson.reflect.TypeToken<List<UriPathUtils.ImageItem>>() {
        }.getType());
        // Defaults to the first page when the extra is absent.
        this.startIndex = getIntent().getIntExtra("clickIndex",0);

        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if(item.getItemId() == R.id.menu_delete){
            int selectedIndex = viewPager.getCurrentItem();
            // The item and its page are removed at the same index, which keeps the list and the
            // adapter aligned.
            imageItems.remove(selectedIndex);
            adapter.removeViewAt(viewPager,selectedIndex);

            // If the last page was deleted, the index steps back by one: deleting index 2 of 3
            // items leaves 2, so the index becomes 1 and the title reads 2/2. Deleting the only
            // image gives -1, and the screen ends through onBackPressed.
            if(selectedIndex == imageItems.size()) selectedIndex--;
			//If there is no more image remaining, just finish
			if(selectedIndex == -1) onBackPressed();

            viewPager.setCurrentItem(selectedIndex,false);

            setTitle(selectedIndex + 1 +"/" + imageItems.size());
        }
        else result = super.onOptionsItemSelected(item);

        return result;
    }
}
