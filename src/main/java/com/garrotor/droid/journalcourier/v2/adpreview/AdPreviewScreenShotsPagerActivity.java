package com.garrotor.droid.journalcourier.v2.adpreview;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.io.File;
import java.util.List;

/**
 * The ad preview screenshots full screen, one page each, starting at the one tapped in the list.
 */
public class AdPreviewScreenShotsPagerActivity extends VerveFragmentActivity {

    private static final String EXTRA_POSITION = "AdPreviewScreenShotsPagerActivity.position";

    public static Intent createIntent(Context context, int position) {
        Intent intent = new Intent(context, AdPreviewScreenShotsPagerActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

        final List<File> screenShots = AdPreviewScreenShotsAdapter.listScreenShots();
        final int screenWidth = VerveUtils.getScreenWidth(this);

        ViewPager pager = new ViewPager(this);
        pager.setId(VerveUtils.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return screenShots.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                File file = screenShots.get(position);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Math.max(1, bounds.outWidth / Math.max(1, screenWidth));

                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }
}
