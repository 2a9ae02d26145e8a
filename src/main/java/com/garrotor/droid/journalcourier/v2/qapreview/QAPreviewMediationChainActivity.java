/*
 * Shows a mediation chain list, either the global one or the one for a single ad unit size. One
 * factory builds an intent without extras for the global view; the other adds the unit and size as
 * extras. onVCreate reads those extras, chooses a title and passes both values, which may be null,
 * to QAPreviewMediationChainListAdapter.
 */
package com.garrotor.droid.journalcourier.v2.qapreview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;

public class QAPreviewMediationChainActivity extends VerveFragmentActivity {

    /**
     * Extra keys, prefixed with the class name to keep them distinct.
     */
    private static final String INTENT_ADUNIT = "QAPreviewMediationChainActivity.adUnit";
    private static final String INTENT_ADUNIT_SIZE = "QAPreviewMediationChainActivity.adUnitSize";

    public static Intent createGlobalMediationChainInten(Context context) {
        return new Intent(context, QAPreviewMediationChainActivity.class);
    }

    public static Intent createAdUnitSizeIntent(Context context, String adUnit, String adUnitSize) {
        Intent intent = new Intent(context, QAPreviewMediationChainActivity.class);
        intent.putExtra(INTENT_ADUNIT, adUnit);
        intent.putExtra(INTENT_ADUNIT_SIZE, adUnitSize);
        return  intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.qa_preview_mediation_chain_activity);
        String adUnit = getIntent().getStringExtra(INTENT_ADUNIT);
        String adUnitSize = getIntent().getStringExtra(INTENT_ADUNIT_SIZE);

        // The view is global only when both extras are missing or empty. If just one is given, the
        // per-size title is used and String.format prints the missing one as "null".
        boolean isGlobalMediationChain = TextUtils.isEmpty(adUnit) && TextUtils.isEmpty(adUnitSize);
        String pageTitle;
        if (isGlobalMediationChain) {
            pageTitle = getString(R.string.qa_preview_global_mediation_chain);
        } else {
            // For example, unit "banner" and size "320x50" give "banner 320x50 " followed by the
            // mediation chain label.
            pageTitle = String.format("%s %s %s", adUnit, adUnitSize, getString(R.string.qa_preview_mediation_chain));
        }

        TextView screenTitleTV = (TextView) findViewById(R.id.textLeft);
        screenTitleTV.setText(pageTitle);
        ImageButton backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QAPreviewMediationChainActivity.this.finish();
            }
        });

        ListView mediationChainList = (ListView) findViewById(R.id.mediationChainList);
        // The adapter gets the raw extras, which are null in the global case.
        mediationChainList.setAdapter(new QAPreviewMediationChainListAdapter(adUnit, adUnitSize));
    }
}
