/*
 * Compound layout that inflates the go_fly layout resource directly into itself, so the inflated
 * children become its own children; it is built from code through a single constructor.
 */
package com.oblelix.go.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.oblelix.go.R;

public class Fly extends RelativeLayout {
	
	private ImageButton ibtnSend;
	private ProgressBar progressBar;
	 
	public Fly(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.go_fly, this);
	}

}
