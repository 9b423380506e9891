/*
 * Shows a frameless, untitled calibration dialog. Tapping its image or its close cross plays a
 * click through the hosting BigActivity and dismisses it. onCreate applies the style and caches
 * the activity. onCreateView inflates the layout and wires both clicks, and onStart resizes the
 * root view once it has layout params.
 */
package com.app.greenapp.militaryflashlight;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CalibrateDialog extends DialogFragment implements View.OnClickListener{
    static CalibrateDialog newInstance(){
        return new CalibrateDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Window features must be requested before the dialog's content is set, so this runs
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.calibrate_dialog, container, false);
        calibrateView = (ImageView)rootView.findViewById(R.id.calibrate_view);
        crossButton = (ImageView)rootView.findViewById(R.id.cross);
        calibrateView.setOnClickListener(this);
        crossButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialog);
        // The cast throws if the host is not a BigActivity; onClick relies on this reference.
        activity = (BigActivity)getActivity();
    }

    @Override
    public void onClick(View view) {
        if(view.equals(crossButton) || view.equals(calibrateView)){
            activity.playSound(R.raw.click, false);
            dismiss();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Width is 95% of the display width, and height keeps a 458:566 ratio; a 1080 px display
        // gives 1026 by 1267.
        int dialogWidth = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.95f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
        params.width = dialogWidth;
        params.height = (int) (dialogWidth * 566 / 458.0f);
        rootView.setLayoutParams(params);
    }

    private BigActivity activity;
    private ImageView calibrateView;
    private ImageView crossButton;
    private View rootView;
}
