/*
 * Shared base of the support screens. It shows a text box and a send button, checks that the text
 * is not blank, and saves a "Report" object in the background. It closes the screen only when the
 * save succeeds and otherwise shows the error and keeps the text.
 */
package com.quaritix.appcharge;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * The support screens that SupportFragment opens. The user writes what went wrong (or, in
 * Feedback, what they think), and send saves it as a "Report" on the Parse server with the user's
 * number and the screen's kind, its class name.
 */
public abstract class Report extends AppCompatActivity {

    EditText message;
    Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        message = (EditText) findViewById(R.id.message);
        // The hint is the activity's title, so each subclass prompts for its own subject through
        // its manifest label.
        message.setHint(getTitle());
        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is only whitespace counts as empty; nothing is sent and the button
                // stays enabled.
                if (message.getText().toString().trim().length() == 0) {
                    Toast.makeText(Report.this, "Please write your message.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled while the save is in flight so repeated taps cannot create duplicate
                // reports; the callback enables it again either way.
                send.setEnabled(false);
                ParseObject report = new ParseObject("Report");
                // The number saved in preferences, or an empty string when none was ever saved.
                report.put("number", PreferenceManager.getDefaultSharedPreferences(Report.this).getString("number", ""));
                // The runtime subclass's simple name, for example "ReportRecharge", so each
                // screen's reports can be told apart.
                report.put("kind", Report.this.getClass().getSimpleName());
                // Stored as typed, untrimmed.
                report.put("message", message.getText().toString());
                report.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        send.setEnabled(true);
                        if (e == null) {
                            Toast.makeText(Report.this, "Thank you, your report has been sent.", Toast.LENGTH_LONG).show();
                            // Closing only on success leaves the text in place after a failure so
                            // the user can send again.
                            finish();
                        } else {
                            Toast.makeText(Report.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
