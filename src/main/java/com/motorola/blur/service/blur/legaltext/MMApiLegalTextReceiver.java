/*
 * Receives legal-text requests as broadcasts, fetches the text asynchronously through the shared
 * MMApiWebService, and broadcasts the result back. onReceive parses the requested type and starts
 * a GetLegalTextMMApiWS request with this receiver as the callback. handleResponse later turns the
 * reply into a string, and notifyLegalText sends it out. The reply is broadcast with the Context
 * saved in onReceive, so onReceive must run before any response arrives.
 */
package com.motorola.blur.service.blur.legaltext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.legal.protocol.LegalProtocol;

public final class MMApiLegalTextReceiver extends BroadcastReceiver implements MMApiWebService.WSRequestCallback {

    private Context mContext;
    private MMApiWebService mMMApiWS;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if ("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT".equals(intent.getAction())) {
            Log.i("MMApiLegalTextReceiver", "Got request for getting legal text ..");
            // A request without the type extra is dropped without logging or reply.
            if (intent.hasExtra("com.motorola.blur.service.blur.legaltext.type")) {
                String type = intent.getStringExtra("com.motorola.blur.service.blur.legaltext.type");
                // The extra must be the exact name of a Type constant. Any other value is
                // logged and ignored, and no reply is broadcast.
                LegalProtocol.TextRequest.Type textType;
                try {
                    textType = LegalProtocol.TextRequest.Type.valueOf(type);
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.e("MMApiLegalTextReceiver", "unknown legal text type: " + type);
                    return;
                }
                getLegalText(textType);
            }
        }
    }
    
    private void getLegalText(LegalProtocol.TextRequest.Type type) {
        GetLegalTextMMApiWS.Request req = new GetLegalTextMMApiWS.Request(mContext, type);
        
        mMMApiWS = BlurServiceMother.getInstance().getMMApiWebService();
        mMMApiWS.initiateWebRequest(req, this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse apiResponse) {
        GetLegalTextMMApiWS.Response response = (GetLegalTextMMApiWS.Response) apiResponse;
        
        // A reply is broadcast even when the fetch fails. Listeners therefore see an empty string
        // both for a failed fetch and for a reply that carried no text.
        String text = ""; // by default initialize to empty
        if (response.getText() != null) {
            // if some text is returned by the service
            text = response.getText();
        }
        
        if (response.getError() != ErrorTranslator.ErrorCodes.None) {
            Log.e("MMApiLegalTextReceiver", "getting legal text failed: " + response.getErrorMsg());
        } else {
            // Logs at most the first 200 characters: a 500-character text logs 200 characters, and
            // a 50-character text logs all 50.
            Log.i("MMApiLegalTextReceiver", "got legal text: " + text.substring(0, Math.min(200, text.length())));
        }
        
        notifyLegalText(text);
        
        // Returns true for every response, including failed ones.
        return true;
    }
    
    private void notifyLegalText(String text) {
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE");
        intent.putExtra("com.motorola.blur.service.blur.legaltext.text", text);
        BSUtils.sendBroadcast(mContext, intent);
    }

}
