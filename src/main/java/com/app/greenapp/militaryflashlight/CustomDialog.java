/*
 * Lets the user pick one of six skins, marks the current one, and offers invite, ads and close
 * buttons. newInstance stores the current index in a static field, which onCreateView reads to
 * show the marker held as child 1 of each skin layout. A skin tap saves the choice through
 * BigActivity, moves the marker and closes the dialog 400 ms later from a background thread. While
 * that wait runs, busy blocks further skin taps. onStart sizes the root view to the screen width
 * at a fixed aspect ratio.
 */
package com.app.greenapp.militaryflashlight;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Vector;

public class CustomDialog extends DialogFragment implements View.OnClickListener{
    static CustomDialog newInstance(int currentSkinIndex){
        CustomDialog customDialog = new CustomDialog();
        // The index goes into a static field, not the arguments bundle, so every instance shares
        // it and the latest newInstance call decides which marker shows.
        selectedIndex = currentSkinIndex;
        return customDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.container = container;
        rootView = inflater.inflate(R.layout.custom_dialog, container, false);
        // Only the six skin layouts go into optionButtons, and their order here is the skin index:
        // first is 0 and sixth is 5.
        optionButtons = new Vector<LinearLayout>();
        firstButton = (LinearLayout)rootView.findViewById(R.id.first);
        optionButtons.add(firstButton);
        secondButton = (LinearLayout)rootView.findViewById(R.id.second);
        optionButtons.add(secondButton);
        thirdButton = (LinearLayout)rootView.findViewById(R.id.third);
        optionButtons.add(thirdButton);
        fourthButton = (LinearLayout)rootView.findViewById(R.id.fourth);
        optionButtons.add(fourthButton);
        fifthButton = (LinearLayout)rootView.findViewById(R.id.fifth);
        optionButtons.add(fifthButton);
        sixthButton = (LinearLayout)rootView.findViewById(R.id.sixth);
        optionButtons.add(sixthButton);
        seventhButton =(LinearLayout)rootView.findViewById(R.id.seventh);
        eighthButton =(LinearLayout)rootView.findViewById(R.id.eight);
        crossButton = (ImageView)rootView.findViewById(R.id.cross);
        // The seventh and eighth layouts get the listener but stay out of optionButtons, so they
        // are never treated as skins.
        eighthButton.setOnClickListener(this);
        seventhButton.setOnClickListener(this);
        for(View button: optionButtons){
            button.setOnClickListener(this);
        }
        crossButton.setOnClickListener(this);
        // set the proper index
        int index = 0;
        // With selectedIndex 2, only the third layout's marker is shown; an index outside 0 to 5
        // leaves every marker hidden.
        for(LinearLayout button: optionButtons){
            if(selectedIndex == index){
                button.getChildAt(1).setVisibility(View.VISIBLE);
            }else{
                button.getChildAt(1).setVisibility(View.INVISIBLE);
            }
            ++index;
        }
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyDialog);
        activity = (BigActivity)getActivity();
    }

    /**
     * Changes skin or closes dialog
     */
    @Override
    public void onClick(View view) {
        // The cross, ads and invite branches clear busy and fall through to the immediate dismiss
        // at the end; any other view counts as a skin.
        if(view.equals(crossButton)){
            busy = false;
            activity.playSound(R.raw.click, false);
        } else if (view.equals(eighthButton)) {
            busy = false;
            activity.playSound(R.raw.click, false);
            activity.handleMenuAction("ads");
        }else if (view.equals(seventhButton)) {
            busy = false;
            activity.playSound(R.raw.click, false);
            activity.handleMenuAction("invite");
        }else{
            if(!busy) {
                // Change the background and store skin
                LinearLayout button = (LinearLayout) view;
                int index = 0;
                int counter = 0;
                // Hides every marker and records the tapped layout's position; if the layout is
                // not found, the index stays 0.
                for (LinearLayout skinButton : optionButtons) {
                    skinButton.getChildAt(1).setVisibility(View.INVISIBLE);
                    if (skinButton.equals(button)) {
                        index = counter;
                    }
                    ++counter;
                }
                activity.saveSkin(index);
                activity.playSound(R.raw.click, false);
                // indicate that the change has occurred
                ((LinearLayout) view).getChildAt(1).setVisibility(View.VISIBLE);
                view.postInvalidate();
                // ignore further skin clicks until the dialog closes
                busy = true;
                // The new marker stays visible for 400 ms, then the dialog closes on the UI
                // thread, allowing state loss, unless it was detached meanwhile.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt is only logged; the dismissal is still posted.
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                busy = false;
                                if (isAdded()) {
                                    dismissAllowingStateLoss();
                                }
                            }
                        });
                    }
                }).start();
            }
            // Returning here skips the immediate dismiss. A skin tap therefore closes the dialog
            // only through the delayed thread, and a tap while busy does nothing.
            return;
        }
        // Allowing state loss lets the dialog close even after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onStart(){
        super.onStart();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width;
        // Display.getSize is missing on older platforms and throws NoSuchMethodError there; only
        // that fallback takes 95% of the width.
        try {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } catch (NoSuchMethodError t) {
            width = (int) (display.getWidth() * 0.95f);
        }
        int dialogWidth = width;
        // Height keeps a 457:570 ratio; a 720 px wide screen gives 720 by 898.
        int dialogHeight = (int)(dialogWidth * 570 / 457.0f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rootView.getLayoutParams();
        params.width = dialogWidth;
        params.height = dialogHeight;
        rootView.setLayoutParams(params);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private static int selectedIndex;
    private BigActivity activity;
    private LinearLayout firstButton;
    private LinearLayout secondButton;
    private LinearLayout thirdButton;
    private LinearLayout fourthButton;
    private LinearLayout fifthButton;
    private LinearLayout sixthButton;
    private LinearLayout seventhButton;
    private LinearLayout eighthButton;
    private ViewGroup container;
    private ImageView crossButton;
    private View rootView;
    private boolean busy;
    // option buttons
    private Vector<LinearLayout> optionButtons;
}
