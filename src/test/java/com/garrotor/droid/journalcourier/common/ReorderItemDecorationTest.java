package com.garrotor.droid.journalcourier.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReorderItemDecorationTest {

    @Test
    public void withoutAHandleAnItemDraggedDownIsMoved() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView item = new TextView(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Item " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        List<String> moves = new ArrayList<String>();
        ReorderItemDecoration reorder = new ReorderItemDecoration();
        reorder.setReorderListener((from, to) -> moves.add(from + ">" + to));
        list.addItemDecoration(reorder);
        list.addOnItemTouchListener(reorder);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // the first item (0-100) is dragged down past the second one
        touch(list, MotionEvent.ACTION_DOWN, 50);
        touch(list, MotionEvent.ACTION_MOVE, 55);
        touch(list, MotionEvent.ACTION_MOVE, 250);
        touch(list, MotionEvent.ACTION_UP, 250);

        assertEquals(Arrays.asList("0>1"), moves);
    }

    private static void touch(RecyclerView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }
}
