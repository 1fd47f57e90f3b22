/*
 * Attaches click listeners to the debug layout's player buttons so each click shows a toast, and
 * the play, video play and stop buttons also inject a jQuery $.ajax POST into the local web view.
 * The request targets a file URL whose path ends in AppBridge/<command>.<subcommand>, the shape
 * WebBridgeManager.handleWebBridgeCommand splits into a command group and a subcommand. The
 * constructor stores the binding and registers the listeners, and the listeners read mainBinding
 * only when clicked, so the binding must stay valid while the buttons can be pressed. The injected
 * script relies on the loaded page defining $.ajax.
 */
package de.pelrivo.webapp.library.web.testing;

import android.view.View;
import android.widget.Toast;

import de.pelrivo.webapp.library.databinding.ActivityMainBinding;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wires the debug layout buttons to test WebBridge calls in the local web view.
 */
public class WebBridgeDebugCalls {

    /**
     * Builds a JSON body with a stream url and a start position, embeds it in a script and runs
     * that script in the local web view by loading a javascript: URL.
     */
    private View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
            String position = "0";
            String postData = "";
            JSONObject dataObject = new JSONObject();

            try {
                dataObject.put("url", "https://radio-stream.example/live/mp3/128/stream.mp3");

                // The position is put as the string "0", not a number, so the body reads
                // {"url":"...","pos":"0"}.
                dataObject.put("pos", position);
                postData = dataObject.toString();
            } catch (JSONException e) {
                // put only throws for a null key or a non-finite number, so with these literals
                // postData is normally filled; if it did throw, postData would stay empty and the
                // script would contain JSON.stringify().
                e.printStackTrace();
            }


            // postData is spliced in raw, so the page evaluates it as an object literal and
            // JSON.stringify turns it back into the JSON text sent as the POST body.
            String javascriptCode = "$.ajax({"
                    + "type: 'POST',"
                    + "url: 'file:///cloudant_store/SamplePrototype/AppBridge/player.play',"
                    + "contentType: 'application/json',"
                    // JSON data
                    + " data: JSON.stringify(" + postData + "),"
                    // Success handler
                    + "success: function(resultData) { console.log(\"Success :: \", resultData)}"
                    // Final ajax closing
                    + "});";


            if (StringUtils.isNotEmpty(javascriptCode)) {
                // Loading a javascript: URL evaluates the code in the page that is already loaded
                // instead of navigating away; WebView calls must come from the UI thread, which
                // click callbacks run on.
                mainBinding.localWebview.loadUrl("javascript: " + javascriptCode);
            } else {
                Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Same flow as the audio play listener, but it posts a sample video url to videoplayer.play,
     * so the command part selects the video player group rather than the audio player.
     */
    private View.OnClickListener videoPlayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK VIDEO PLAY", Toast.LENGTH_SHORT).show();
            String position = "0";
            String postData = "";
            JSONObject dataObject = new JSONObject();

            try {
                dataObject.put("url", "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4");

                dataObject.put("pos", position);
                // As above, a JSONException leaves postData empty and the script is still built
                // and run.
                postData = dataObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }


            String javascriptCode = "$.ajax({"
                    + "type: 'POST',"
                    + "url: 'file:///cloudant_store/SamplePrototype/AppBridge/videoplayer.play',"
                    + "contentType: 'application/json',"
                    // JSON data
                    + " data: JSON.stringify(" + postData + "),"
                    // Success handler
                    + "success: function(resultData) { console.log(\"Success :: \", resultData)}"
                    // Final ajax closing
                    + "});";


            if (StringUtils.isNotEmpty(javascriptCode)) {
                mainBinding.localWebview.loadUrl("javascript: " + javascriptCode);
            } else {
                Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };
    private View.OnClickListener pauseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Stop takes no arguments, so it sends an empty object; JSON.stringify({}) yields the body
     * "{}".
     */
    private View.OnClickListener stopOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK STOP", Toast.LENGTH_SHORT).show();
            String postData = "{}";

            String javascriptCode = "$.ajax({"
                    + "type: 'POST',"
                    + "url: 'file:///cloudant_store/SamplePrototype/AppBridge/player.stop',"
                    + "contentType: 'application/json',"
                    + " data: JSON.stringify(" + postData + "),"
                    + "success: function(resultData) { console.log(\"Success :: \", resultData)}"
                    + "});";

            if (StringUtils.isNotEmpty(javascriptCode)) {
                mainBinding.localWebview.loadUrl("javascript: " + javascriptCode);
            } else {
                Toast.makeText(v.getContext(), "post data is empty", Toast.LENGTH_SHORT).show();
            }
        }
    };
    private View.OnClickListener seekToOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener skipOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener getPositionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener getLengthOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener canSeekOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    private View.OnClickListener getStatuskOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(v.getContext(), "CLICK PLAY", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Set once by the constructor and read by the play, video play and stop listeners to reach
     * localWebview at click time.
     */
    ActivityMainBinding mainBinding;

    /**
     * Field initialisers run before the constructor body, so every listener field is already
     * assigned when it is passed to setOnClickListener here.
     */
    public WebBridgeDebugCalls(ActivityMainBinding mainBinding) {

        this.mainBinding = mainBinding;
        this.mainBinding.layoutDebug.debugBtnPlayerPlay.setOnClickListener(playOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerStop.setOnClickListener(stopOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerPause.setOnClickListener(pauseOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerSeek.setOnClickListener(seekToOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerSkipSec.setOnClickListener(skipOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerGetPosition.setOnClickListener(getPositionOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerGetLength.setOnClickListener(getLengthOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerCanSeek.setOnClickListener(canSeekOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerGetStatus.setOnClickListener(getStatuskOnClickListener);
        this.mainBinding.layoutDebug.debugBtnPlayerPlayVideo.setOnClickListener(videoPlayOnClickListener);
    }
}
