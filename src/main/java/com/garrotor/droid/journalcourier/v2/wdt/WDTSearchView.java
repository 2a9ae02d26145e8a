/*
 * Provides a single-line search text field that draws a search icon on the left and, while it
 * holds text, a tinted clear icon on the right. Every constructor runs one setup routine that
 * styles the field and installs three handlers: an editor-action handler that reports keyboard
 * Done as a submit, a touch handler that clears the text when the clear icon is tapped, and a text
 * watcher that toggles the clear icon, reports each change and caps the length. Both callbacks go
 * to one OnQueryTextListener field, which may be null and is then skipped.
 */
package com.garrotor.droid.journalcourier.v2.wdt;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

public class WDTSearchView extends EditText {

    private static final int CLEAR_ICON_SIZE = 20;
    private static final int SEARCH_ICON_SIZE = CLEAR_ICON_SIZE;
    private static final int DEFAULT_SEARCH_ICON_COLOR = 0xff888888;
    private static final int DEFAULT_TEXT_COLOR = 0xff000000;
    private static final int DEFAULT_CLEAR_BUTTON_COLOR = 0xffcccccc;

    private static final int DEFAULT_BACKGROUND_DRAWABLE = R.drawable.wdt_search_view_background;

    private static final int DEFAULT_TEXT_SIZE = 20;

    private static final int MAX_LENGTH = 100;

    /**
     * Read by the editor-action handler and the text watcher; set to null by
     * recycleOnQueryTextListener so the view stops calling back.
     */
    private OnQueryTextListener onQueryTextListener;

    public WDTSearchView(Context context) {
        super(context);
        init();
    }

    public WDTSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WDTSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setOnQueryTextListener(OnQueryTextListener onQueryTextListener) {
        this.onQueryTextListener = onQueryTextListener;
    }

    public void recycleOnQueryTextListener() {
        this.onQueryTextListener = null;
    }

    private void init() {

        // Picks the background call by API level: setBackground exists only from 16, and the
        // theme-aware getDrawable overload only from 21.
        if (Build.VERSION.SDK_INT < 16) {
            this.setBackgroundDrawable(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE));
        } else if (Build.VERSION.SDK_INT >= 21) {
            this.setBackground(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE, getContext().getTheme()));
        } else if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
            this.setBackground(getResources().getDrawable(DEFAULT_BACKGROUND_DRAWABLE));
        }

        this.setSingleLine();
        this.setTextColor(DEFAULT_TEXT_COLOR);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        this.setImeOptions(EditorInfo.IME_ACTION_DONE);

        /* Handle the search on keyboard done press. */
        this.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextSubmit(v.getText().toString());
                }
                // Returning false leaves the Done action to the default handling as well.
                return false;
            }
        });

        /* Init icons */
        final Drawable closeIcon;
        if (Build.VERSION.SDK_INT >= 21) {
            closeIcon = getResources().getDrawable(R.drawable.pp_ic_tab_nothanks_unselected, getContext().getTheme());

        } else {
            closeIcon = getResources().getDrawable(R.drawable.pp_ic_tab_nothanks_unselected);
        }
        if (closeIcon != null) {
            closeIcon.setColorFilter(DEFAULT_CLEAR_BUTTON_COLOR, PorterDuff.Mode.SRC_ATOP);
        }
        final Drawable searchIcon;
        if (Build.VERSION.SDK_INT >= 21) {
            searchIcon = getResources().getDrawable(R.drawable.ic_header_search, getContext().getTheme());
        } else {
            searchIcon = getResources().getDrawable(R.drawable.ic_header_search);
        }
        if (searchIcon != null) {
            searchIcon.setColorFilter(DEFAULT_SEARCH_ICON_COLOR, PorterDuff.Mode.SRC_ATOP);
        }
        // Converts the 20 dp icon size into pixels for this screen; at a density factor of 2.0
        // this gives 40 px.
        int size_search = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEARCH_ICON_SIZE, getResources().getDisplayMetrics());
        int size_clear = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CLEAR_ICON_SIZE, getResources().getDisplayMetrics());

        // setCompoundDrawables draws each drawable with the bounds it already has, so these bounds
        // are what decide the drawn icon size.
        searchIcon.setBounds(0, 0, size_search, size_search);
        closeIcon.setBounds(0, 0, size_clear, size_clear);
        setCompoundDrawables(searchIcon, null, null, null);

        /* Handle the clearing of the search field on clicking the X icon within the EditText */
        final Drawable capturedCloseIcon = closeIcon;
        final Drawable capturedSearchIcon = searchIcon;
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right-hand drawable, which is present only while the field has
                // text.
                if (getCompoundDrawables()[2] != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Counts the tap as hitting the clear icon when it lands in the rightmost
                        // strip, as wide as the icon's intrinsic width, just left of the right
                        // padding.
                        if (event.getX() > getWidth() - getPaddingRight() - capturedCloseIcon.getIntrinsicWidth()) {
                            WDTSearchView.this.setText("");
                            WDTSearchView.this.setCompoundDrawables(capturedSearchIcon, null, null, null);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, so cursor placement
                // and focus keep working.
                return false;
            }
        });

        /* Add watcher on text change and limit the input characters. */
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /* Show the clear icon only while there is text. */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the view's own text; an empty field gets no right-hand drawable, which
                // also turns off the tap-to-clear check in the touch handler.
                Drawable mCompoundClear = WDTSearchView.this.getText().length() == 0 ? null : capturedCloseIcon;
                WDTSearchView.this.setCompoundDrawables(capturedSearchIcon, null, mCompoundClear, null);

                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input past 100 characters is cut back: pasting 120 characters first reports all
                // 120 through onQueryTextChange, then this setText runs the watcher again with
                // 100, which passes this check, and setSelection puts the cursor at the end.
                if (s != null && s.length() > MAX_LENGTH) {
                    WDTSearchView.this.setText(s.subSequence(0, MAX_LENGTH));
                    WDTSearchView.this.setSelection(MAX_LENGTH);
                }
            }
        });

    }

    /**
     * Listeners handling the usage of this component.
     */
    public interface OnQueryTextListener {
        /**
         * Callback triggered on text change.
         *
         * @param newText the updated text
         */
        void onQueryTextChange(String newText);

        /**
         * Callback triggered on text commit. Done on the keyboard button press.
         *
         * @param query the text to commit
         */
        void onQueryTextSubmit(String query);
    }

}
