/*
 * Lets the user redeem a promo code by sending the entered code to the Parse cloud function
 * "recharge", together with the phone number saved in default SharedPreferences under "number".
 * While the call runs, a progress dialog that cannot be cancelled is shown and the submit button
 * is disabled. The callback dismisses the dialog and re-enables the button whatever the outcome.
 */
package com.quaritix.appcharge;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class PromoFragment extends Fragment {

    ProgressDialog dialog;
    EditText promoCode;
    SharedPreferences sharedPreferences;
    Button submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View view = inflater.inflate(R.layout.promo_code, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        promoCode = (EditText) view.findViewById(R.id.promo);
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Processing, Please Wait...");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        submit = (Button) view.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes shorter than four characters after trimming are rejected locally; for
                // example "ab1 " trims to three characters, so only the toast appears and no
                // network call is made.
                if(promoCode.getText().toString().trim().length() < 4){
                    Toast.makeText(getActivity(), "Please Enter a Valid Coupon code.", Toast.LENGTH_LONG).show();
                }else{
                    dialog.show();
                    submit.setEnabled(false);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // If no number has been saved, the empty string is sent.
                    params.put("number", sharedPreferences.getString("number", ""));
                    params.put("promo", promoCode.getText().toString());

                    ParseCloud.callFunctionInBackground("recharge", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String result, ParseException e) {
                            // The callback can arrive after the fragment is detached; with no
                            // activity there is no context for a toast, so all UI updates are
                            // skipped.
                            if (getActivity() == null)
                                return;
                            if (e == null && result.equals("success")) {
                                dialog.dismiss();
                                submit.setEnabled(true);
                                Toast.makeText(getActivity(), "Coupon code applied.", Toast.LENGTH_LONG).show();
                            }else{
                                dialog.dismiss();
                                submit.setEnabled(true);
                                // When there is no exception but the result is not "success", the
                                // dialog closes and no message is shown.
                                if(e != null)
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        return view;
    }
}
