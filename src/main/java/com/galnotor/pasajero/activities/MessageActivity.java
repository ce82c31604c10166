/*
 * Shows a message taken from the launching intent with a title that depends on who sent it, plays
 * a sound once, and closes when the OK button is pressed.
 */
package com.galnotor.pasajero.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnotor.pasajero.R;

@SuppressWarnings("ALL")
public class MessageActivity extends Activity {

    private MediaPlayer mplayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // Both extras are expected, and a missing "origen" makes the equals call below throw.
        String origen = getIntent().getExtras().getString("origen");
        String msj = getIntent().getExtras().getString("mensaje");

        TextView txtMsg = (TextView) this.findViewById(R.id.txtMsg);
        txtMsg.setText(msj);
        setTitle("Origen: taxista");
        // "01" switches the title to despachadora, and any other value keeps the taxista title.
        if (origen.equals("01")) {
            setTitle("Origen: despachadora");
        }

        mplayer = MediaPlayer.create(getApplicationContext(), R.raw.ontime);
        mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // Set once playback starts, so the player is stopped and released after a single
                // play.
                mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });
            }
        });


        Button close_button = (Button) this.findViewById(R.id.btnMsgOk);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mplayer.release();
                finish();
            }
        });
    }


    public void btnMsgOk(View v) {
        finish();
    }

}
