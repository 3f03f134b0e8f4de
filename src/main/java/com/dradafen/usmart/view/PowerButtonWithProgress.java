/*
 * A compound control that inflates power_layout into itself. It forwards clicks to the inner
 * layout and swaps that layout's background image for the on and off states. It shows the progress
 * view, or removes it from layout, by toggling between VISIBLE and GONE.
 */
package com.dradafen.usmart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dradafen.usmart.R;

public class PowerButtonWithProgress extends LinearLayout {

    private LinearLayout power_layout;
    private CircularProgressView power_btn;

    /**
     * This is the only constructor, so the view needs attributes, as when it is inflated from XML.
     * Both lookups assume the inflated layout contains these ids.
     */
    public PowerButtonWithProgress(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.power_layout,this);

        power_layout = (LinearLayout)findViewById(R.id.power_layout);
        power_btn = (CircularProgressView)findViewById(R.id.power_btn);
    }

    public void setPowerButtonListener(View.OnClickListener listener){
        power_layout.setOnClickListener(listener);
    }

    public void setProgressing(){
        power_btn.setVisibility(VISIBLE);
    }

    public void setStopProgressing(){
        power_btn.setVisibility(GONE);
    }

    public void setPowerOn(){
        power_layout.setBackgroundResource(R.mipmap.u14_3);
    }

    public void setPowerOff(){
        power_layout.setBackgroundResource(R.mipmap.u14_03);
    }
}
