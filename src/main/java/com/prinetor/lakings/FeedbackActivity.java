/*
 * Sends the text typed in the message field, with the app token and the COA owner token, as a JSON
 * POST to the feedback path when the bottom button is pressed. The screen stays covered while the
 * request runs. A failure shows a dialog and leaves the text in place; success shows a toast and
 * closes the screen.
 */
package com.prinetor.lakings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prinetor.proexp.proexpsdk.ProExpInstance;
import com.prinetor.proexp.proexpsdk.utils.Interfaces;
import com.prinetor.proexp.proexpsdk.utils.NetClient;
import com.prinetor.proexp.proexpsdk.utils.Response;

/**
 * Sends the owner's message to the server.
 */
public class FeedbackActivity extends LAKBaseActivity {
    private EditText txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because setUpButtons looks for the bottom button inside
        // the content view.
        setContentView(R.layout.feedback_activity);

        txtMessage = (EditText) findViewById(R.id.message);
        setUpButtons(getString(R.string.send), R.drawable.blypit_icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        Bundle dto = new Bundle();
        dto.putString("token", ProExpInstance.getAppToken(this));
        dto.putString("coa_owner", LAKingsApp.getOwnerToken(this));
        dto.putString("message", txtMessage.getText().toString());

        // The cover takes touches, so the button cannot send again while this request runs.
        setBusy(true);
        NetClient client = new NetClient(this, NetClient.ResponseProcessor.JSON);
        client.setConnectSecsTimeOut(10);
        client.Post(ProExpInstance.toProExpUrl(this, LAKingsApp.COA_FEEDBACK_PATH), dto, new Interfaces.ICallBack() {
            @Override
            public void onDone(Response response) {
                // Cleared before any outcome is checked, so no path leaves the screen covered.
                setBusy(false);
                if (!response.ok()) {
                    showOKDialog(R.string.feedback_failed, null);
                    return;
                }

                // The cast holds because COAApiResponse.class is passed to Post as the type of the
                // response data.
                COAApiResponse apiResponse = (COAApiResponse) response.getData();
                if (!apiResponse.ok()) {
                    showOKDialog(apiResponse.getDescription(), null);
                    return;
                }

                Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_LONG).show();
                finish();
            }
        }, COAApiResponse.class);
    }
}
