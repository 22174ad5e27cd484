/*
 * Shows a stamp card whose filled count is kept in shared preferences, with a single button that
 * either starts a QR scan or redeems a full card. onCreateView sizes the card from the screen
 * width and the configured stamp total, sets the button mode, then draws checked and unchecked
 * stamps in two rows. A scan needs camera and fine-location permission and a minimum gap since the
 * last stamp. The scanner activity writes the stamp time, and a successful result here adds one to
 * the stored count, switching the button to redeem once the count equals the total. Redeeming
 * zeroes the count and shows a 60-second countdown dialog.
 */
package com.calrario.freshstamp.loyalty;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrario.freshstamp.R;
import com.calrario.freshstamp.camera.QRCodeScanner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoyaltyCoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoyaltyCoreFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback  {
    //---------------------------------------------------------------------------------------------
    // Private Variables
    //---------------------------------------------------------------------------------------------
    // Request code for camera permission.
    private static final int REQUEST_CAMERA = 0;
    /**
     * Request code for the fine-location permission; onRequestPermissionsResult does not handle
     * it, so its result goes to the superclass call.
     */
    private static final int REQUEST_FINE_LOCATION = 1;

    private Button btnGeneric;
    private LinearLayout lLayoutSubMain, lLayUp, lLayDown;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Each resource string names both a shared-preference file and the key inside it; for example,
     * the redeem count is an int stored under redeemPref in the file named redeemPref. They are
     * filled in onCreateView.
     */
    private String emailPref ="", optInPref ="", redeemPref = "", lastStampTimePref = "";
    private SharedPreferences sharedPrefEmail, sharedPrefOptIn, sharedPrefRedeem,sharedPrefLastTimeStamp;
    private SharedPreferences.Editor editorRedeem, editorStampTime;
    /**
     * stampsTotal comes from the no_of_stamps resource, and upperRow and lowerRow split it across
     * two rows. The Final values are pixel sizes set by layoutInflater. stampsFilled is reloaded
     * from preferences and then counted down while stamps are drawn.
     */
    private int stampsTotal = 0, stampsFilled = 0, stampsForRow = 0, upperRow = 0, lowerRow = 0, screenWidthSizeFinal, marginFinal, stampSizeFinal;
    private float screenWidthSize;

    private int mParam1;
    private String mParam2;
    private TextView txtLoyaltyTitle, txtLoyaltyDescription;

    public enum enumButtonOption {DEFAULT, SCAN, REDEEM};
    /**
     * Decides what a button click does. It is set by buttonGenericOptions, by a redeem click, by
     * verifyIfRedeem and by onActivityResult, each time together with the button text.
     */
    private enumButtonOption buttonOption;
    private ProgressDialog progressDialog;
    /**
     * Non-null only after a redeem, and progressDialog is then non-null too, which onDetach relies
     * on.
     */
    private CountDownTimer redeemTimer;

    private OnFragmentInteractionListener mListener;

    public LoyaltyCoreFragment() {}

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoyaltyCoreFragment.
     */
    public static LoyaltyCoreFragment newInstance(String param1, String param2) {
        LoyaltyCoreFragment fragment = new LoyaltyCoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // ARG_PARAM1 must hold a decimal integer string, since Integer.parseInt throws
            // NumberFormatException otherwise, null included.
            mParam1 = Integer.parseInt(getArguments().getString(ARG_PARAM1));
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_loyalty_core, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.loyalty_background_color));
        // Button
        btnGeneric = (Button)  rootView.findViewById(R.id.btnRegister);
        // Views & containers
        txtLoyaltyTitle = (TextView) rootView.findViewById(R.id.txtLoyaltyTitle);
        txtLoyaltyDescription = (TextView) rootView.findViewById(R.id.txtDescription);
        // Stamp views & elements
        lLayoutSubMain =  (LinearLayout) rootView.findViewById(R.id.lLaySubMain);
        lLayUp = (LinearLayout)  rootView.findViewById(R.id.lLayUp);
        lLayDown =  (LinearLayout) rootView.findViewById(R.id.lLayDown);

        // Track user Email & Optin options
        emailPref = getContext().getString(R.string.str_shared_pref_email);
        optInPref = getContext().getString(R.string.str_shared_pref_optin);
        redeemPref = getContext().getString(R.string.str_shared_pref_redeem);
        lastStampTimePref = getContext().getString(R.string.str_shared_pref_lastTimeStamp);
        sharedPrefEmail = getContext().getSharedPreferences(emailPref, Context.MODE_PRIVATE);
        sharedPrefOptIn = getContext().getSharedPreferences(optInPref, Context.MODE_PRIVATE);
        sharedPrefRedeem = getContext().getSharedPreferences(redeemPref, Context.MODE_PRIVATE);
        sharedPrefLastTimeStamp = getContext().getSharedPreferences(lastStampTimePref, Context.MODE_PRIVATE);

        editorRedeem = sharedPrefRedeem.edit();
        // Read here so that buttonGenericOptions compares the stored count with stampsTotal before
        // stampsInflater counts this field down.
        stampsFilled = sharedPrefRedeem.getInt(redeemPref,0);

        // Text Setting
        txtLoyaltyTitle.setText("");
        txtLoyaltyDescription.setText(getResources().getString(R.string.loyalty_offer));
        // dynamic inflate and listener for button
        layoutInflater();
        buttonGenericOptions();
        stampsInflater();
        return rootView;
    }

    private void buttonGenericOptions() {
        // get Option / Preference to Enable or Disable in SharedPreferences
        int optIn = sharedPrefOptIn.getInt(optInPref, 0);
        if(optIn==1){
        }
        // A count below the total puts the button in scan mode; a count equal to or above it puts
        // it in redeem mode. With 7 stamps and 7 stored, the button starts as REDEEM.
        if(stampsFilled < stampsTotal){
            btnGeneric.setText(getString(R.string.str_loyalty_generic_button_scan));
            buttonOption = enumButtonOption.SCAN;
        }else{
            btnGeneric.setText(getString(R.string.str_loyalty_generic_button_redeem));
            buttonOption = enumButtonOption.REDEEM;
        }
        btnGeneric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (buttonOption) {
                    case SCAN:
                        // Each click deals with at most one missing permission, camera first and
                        // then location. The scanner opens only on a click where both are already
                        // granted.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestCameraPermission();
                        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestFineLocation();
                        } else {
                            Log.i("camera", "CAMERA permission has already been granted. Displaying camera preview.");
                            Log.d("Debug", "Case SCAN");
                            // verifyTimeInterval shows its own warning toast when too little time
                            // has passed, and nothing else happens on that click.
                            if (verifyTimeInterval()) {
                                Intent qrscanner = new Intent(getContext(), QRCodeScanner.class);
                                qrscanner.putExtra("key", getResources().getString(R.string.loyalty_qrcode));
                                qrscanner.putExtra("masterkey", getResources().getString(R.string.loyalty_masterqrcode));
                                // onActivityResult counts a result with request code 2 as a new
                                // stamp.
                                startActivityForResult(qrscanner, 2);
                                resetView();
                            }
                        }
                        break;
                    case REDEEM:
                        // Allow by this method to redeem coupon
                        Log.d("Debug", "Case REDEEM");
                        Toast.makeText(getContext(), getString(R.string.str_loyalty_thank_you), Toast.LENGTH_SHORT).show();
                        btnGeneric.setText(getString(R.string.str_loyalty_generic_button_scan));
                        buttonOption = enumButtonOption.SCAN;
                        // This resource string is the one loaded into redeemPref, so this clears
                        // the count that stampsInflater and verifyIfRedeem read.
                        editorRedeem. putInt(getString(R.string.str_shared_pref_redeem), 0);
                        editorRedeem.commit();
                        resetView();
                        // The emptied card is drawn first; then the screen is held by the
                        // 60-second countdown dialog.
                        redeemProgressDialog();
                        break;
                }
            }
        });
    }

    /**
     * Returns true for the first stamp, when no time is stored. Otherwise it returns true only
     * when the stored time plus the configured hours is strictly before the current minute. With a
     * 24-hour setting and a last stamp at 10:00, the next day at 10:00 gives a warning and false,
     * and 10:01 gives true.
     */
    private boolean verifyTimeInterval() {
        Date now = new Date();
        String lastTimeStamp =  sharedPrefLastTimeStamp.getString(lastStampTimePref, "");
        Log.d("time", "lastTimeStamp= "+lastTimeStamp);
        // primeiro TimeStamp
        if(lastTimeStamp.equals("")){
            return true;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date d1 = sdf.parse(lastTimeStamp);
            // Formatting now and parsing it back drops seconds, so both sides compare at minute
            // precision.
            Date d2 = sdf.parse(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
            Log.d("time", "new SimpleDateFormat(\"yyyy-MM-dd HH:mm\").format(now)= "+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(now));
            Log.d("time", "d1= "+d1.getTime());
            Log.d("time", "d2= "+d2.getTime());
            // The resource value is in hours and is turned into milliseconds; 24 gives 86,400,000.
            long timeBetweenStamps = getResources().getInteger(R.integer.loyaly_min_time_checkins)* 3600000;
            d1.setTime(d1.getTime()+timeBetweenStamps);
            Log.d("time", "d1= "+d1.getTime());
            Log.d("time", "d2= "+d2.getTime());
            // Equal times count as too soon: the warning is shown and the method falls through to
            // return false.
            if( d1.after(d2)||d1.equals(d2)){
                System.out.println("Date1 is after Date2");
                Toast.makeText(getContext(), getString(R.string.str_time_between_stamps_warning), Toast.LENGTH_SHORT).show();
            }
            if( d1.before(d2)){
                System.out.println("Date1 is before Date2");
                return true;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Also reached when the stored text cannot be parsed, so scanning is refused in that case
        // too.
        return false;
    }

    /**
     * Clears both rows and redraws them from the stored count; without removeAllViews, each redraw
     * would append another set of stamps.
     */
    private void resetView(){
        lLayUp.removeAllViews();
        lLayDown.removeAllViews();
        stampsInflater();
    }

    private void redeemProgressDialog(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Loading...");
        progressDialog.setMessage("Loading application View, please wait...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();

        // Counts down 60 seconds with a tick every second and dismisses the dialog at the end.
        // Because the dialog is not cancelable, it stays until onFinish or onDetach.
        redeemTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Appends the whole seconds left, modulo 60; with 42,500 ms left it shows 42.
                progressDialog.setMessage(getResources().getString(R.string.loyalty_redemption) +  String.valueOf((int)(millisUntilFinished / 1000) % 60 ));
            }

            @Override
            public void onFinish() {
                progressDialog.dismiss();
            }

        }.start();
    }

    /**
     * Forwards a URI to the host activity; it does nothing after onDetach has cleared the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private void stampsInflater(){
        // Reloaded on every call, since the loops below use up this counter.
        stampsFilled = sharedPrefRedeem.getInt(redeemPref,0);
        int resourceIDChecked = R.drawable.stamp_checked;
        int resourceIDUnChecked = R.drawable.stamp_unchecked;

        // One params object is shared by all stamp images: each is a square of stampSizeFinal
        // pixels with marginFinal on all four sides.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(stampSizeFinal, stampSizeFinal);
        imageLayoutParams.setMargins(marginFinal, marginFinal, marginFinal, marginFinal);

        // The upper row is filled first, left to right, and the lower row takes what remains. With
        // 7 stamps (4 up, 3 down) and 5 stored, the upper row is all checked and the lower row has
        // 1 checked and 2 unchecked.
        for(int x = 0; x < upperRow; x++){
            ImageView imgStampOffUp = new ImageView(getContext());
            if(stampsFilled>0){
                imgStampOffUp.setBackgroundResource(resourceIDChecked);
                stampsFilled--;
            }else {
                imgStampOffUp.setBackgroundResource(resourceIDUnChecked);
            }
            imgStampOffUp.setLayoutParams(imageLayoutParams);
            lLayUp.addView(imgStampOffUp);
        }
        lLayUp.setGravity(Gravity.CENTER);

        for(int x = 0; x < lowerRow; x++){
            ImageView imgStampOffDown = new ImageView(getContext());
            if(stampsFilled>0){
                imgStampOffDown.setBackgroundResource(resourceIDChecked);
                stampsFilled--;
            }else{
                imgStampOffDown.setBackgroundResource(resourceIDUnChecked);
            }
            imgStampOffDown.setLayoutParams(imageLayoutParams);
            lLayDown.addView(imgStampOffDown);
        }
        lLayDown.setGravity(Gravity.CENTER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 1:
                // For request code 1, only an OK result whose "result" extra is "true" puts the
                // button back into scan mode; the card is redrawn in every case.
                if(resultCode == Activity.RESULT_OK && data.getStringExtra("result").equals("true")){
                    btnGeneric.setText(getString(R.string.str_loyalty_generic_button_scan));
                    buttonOption = enumButtonOption.SCAN;
                }
                resetView();
                break;
            case 2: // QRCode
                // A successful scan adds one to the stored count and commits it before
                // verifyIfRedeem reads it back.
                if(resultCode == Activity.RESULT_OK){
                    data.getStringExtra("code");
                    int lastStamp = sharedPrefRedeem.getInt(redeemPref,0);
                    lastStamp++;
                    Log.d("Debug", "Last Stamp: "+lastStamp);
                    editorRedeem.putInt(redeemPref, lastStamp);
                    editorRedeem.commit();
                    verifyIfRedeem();
                    resetView();
                    // Leaving the switch here means the cancel check below runs only for other
                    // result codes.
                    break;
                }
                if(resultCode == Activity.RESULT_CANCELED)
                {
                    Toast.makeText(getContext(), "No Qr Code Detected", Toast.LENGTH_SHORT).show();
                }
                resetView();
                break;
            case 3:
                if(resultCode == Activity.RESULT_OK){
                    // Unlike request 2, no stamp is added; the stored count is only checked again
                    // against the total.
                    verifyIfRedeem();
                    Log.d("url", "Activity Result OK");
                }
                if(resultCode == Activity.RESULT_CANCELED)
                {
                    Log.d("url", "Activity Result FAIL");
                    Toast.makeText(getContext(), "No Qr Code Detected", Toast.LENGTH_SHORT).show();
                }
                resetView();
                break;
        }
    }

    private void verifyIfRedeem(){
        Log.d("stamps", "sharedPrefRedeem.getInt(redeemPref, 0)= "+sharedPrefRedeem.getInt(redeemPref, 0));
        Log.d("stamps", "stampsTotal= "+stampsTotal);
        // The test is exact equality, so only the scan that brings the count to stampsTotal
        // switches the button to redeem mode.
        if(sharedPrefRedeem.getInt(redeemPref, 0) == stampsTotal){
            buttonOption = enumButtonOption.REDEEM;
            btnGeneric.setText(getString(R.string.str_loyalty_generic_button_redeem));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // If a redeem countdown was started, it is cancelled and its dialog dismissed.
        if (redeemTimer != null) {
            redeemTimer.cancel();
            progressDialog.dismiss();
        }
    }

    /**************************************************************************
     *            Requesting Camera & Location
     **************************************************************************/
    private void requestFineLocation() {
        // Both outcomes of the rationale check make the same request; the answer arrives in
        // onRequestPermissionsResult with REQUEST_FINE_LOCATION.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                                                Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }
    }
    private void requestCameraPermission() {


        // Permission has not been granted and must be requested.
         if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {

            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A camera answer is only logged; granting it does not start the scan, which waits for the
        // next button click.
        if (requestCode == REQUEST_CAMERA) {
            Log.i("camera", "Received response for Camera permission request.");

            // Check if the only required permission has been granted
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.i("camera", "CAMERA permission was NOT granted.");
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**************************************************************************
     *                   Dynamic Stamps Size/Layouts
     **************************************************************************/
    private void layoutInflater() {
        stampsTotal = getResources().getInteger(R.integer.no_of_stamps);
        screenWidthSize = getResources().getDisplayMetrics().widthPixels;
        // stamps row spread
        if(stampsTotal%2==0){
            // An even total splits evenly, and an odd total puts the extra stamp in the upper row.
            // stampsForRow is the larger row's count, so both rows use the same stamp size.
            lowerRow = upperRow =  stampsTotal/2;
            stampsForRow = stampsTotal / 2;
        }else{
            upperRow = Math.round(stampsTotal / 2.0f);
            lowerRow = stampsTotal - upperRow;
            stampsForRow = Math.round(stampsTotal / 2.0f);
        }
        // The card is 80% of the screen width and the stamp area 80% of that, split into
        // stampsForRow cells of which 90% is stamp and 10% margin. For 1080 px and 7 stamps this
        // gives an 864 px card, a 691.2 px row and 172.8 px cells, so stamps are 155 px and
        // margins 17 px after truncation.
        double backgroundSize = screenWidthSize * 0.8;
        double rowSize = backgroundSize * 0.8;
        double rowElementSize = rowSize / stampsForRow;
        double stampSize = rowElementSize * 0.9;
        double stampMargin = rowElementSize-stampSize;
        screenWidthSizeFinal = (int) backgroundSize;
        stampSizeFinal = (int) stampSize;
        marginFinal = (int) stampMargin;

        // The parents of these containers must supply MarginLayoutParams, or these casts throw
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutSubMainParams = (ViewGroup.MarginLayoutParams) lLayoutSubMain.getLayoutParams();
        layoutSubMainParams.width = screenWidthSizeFinal;
        lLayoutSubMain.setLayoutParams(layoutSubMainParams);
        int resourceIDBackgroundStamp = R.drawable.stamp_background;
        lLayoutSubMain.setBackgroundResource(resourceIDBackgroundStamp);

        ViewGroup.MarginLayoutParams layoutUpParams = (ViewGroup.MarginLayoutParams) lLayUp.getLayoutParams();
        lLayUp.setLayoutParams(layoutUpParams);
        // A top margin on the upper row and a bottom margin on the lower row pad the rows inside
        // the card by one stamp margin.
        layoutUpParams.setMargins(0, marginFinal, 0, 0);

        ViewGroup.MarginLayoutParams layoutDownParams = (ViewGroup.MarginLayoutParams) lLayDown.getLayoutParams();
        layoutDownParams.setMargins(0, 0, 0, marginFinal);
        lLayDown.setLayoutParams(layoutDownParams);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
