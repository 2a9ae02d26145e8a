package com.garrotor.droid.journalcourier.v2.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveAppConfig;

/**
 * The "submit a story" section (a static link to wlappurl/usernews): a reader writes a story with a title and their
 * name, and sends it by e-mail to the newsroom, the address in the link's "email" parameter (else the app's
 * "submit_story_email" setting).
 */
public class SubmitStoryFragment extends VerveFragment {

    private EditText titleText;
    private EditText bodyText;
    private EditText nameText;
    private View sendButton;

    @Override
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.submit_story_fragment, container, false);
        titleText = (EditText) view.findViewById(R.id.submit_story_title);
        bodyText = (EditText) view.findViewById(R.id.submit_story_body);
        nameText = (EditText) view.findViewById(R.id.submit_story_name);
        sendButton = view.findViewById(R.id.submit_story_send);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSendButton();
            }
        };
        titleText.addTextChangedListener(watcher);
        bodyText.addTextChangedListener(watcher);
        refreshSendButton();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        return view;
    }

    private void refreshSendButton() {
        sendButton.setEnabled(!TextUtils.isEmpty(titleText.getText().toString().trim())
                && !TextUtils.isEmpty(bodyText.getText().toString().trim()));
    }

    private void send() {
        DisplayBlock block = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
        String to = block.getXmlUrl() != null ? Uri.parse(block.getXmlUrl()).getQueryParameter("email") : null;
        if (TextUtils.isEmpty(to)) {
            to = VerveAppConfig.getString("submit_story_email", "");
        }
        String body = bodyText.getText().toString().trim();
        String name = nameText.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            body = body + "\n\n" + name;
        }
        ShareManager.getInstance().sendEmail(getFragmentManager(), to, titleText.getText().toString().trim(), body, null, block.getName());
    }
}
