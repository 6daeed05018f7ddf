/*
 * Frame that stacks a progress bar and an action image button from one inflated layout and shows
 * one of them at a time. setLoading flips their visibility, and the built-in LoadStateListener
 * maps onLoading and onDone onto it, so a loader can report progress without touching the views.
 * Click listeners set on the frame are forwarded to the inner button.
 */
package com.oblelix.go.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.oblelix.go.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.ProgressBar;

public class LoadActionView extends FrameLayout {
    protected ProgressBar       progressBar;
    protected ImageButton       btnAction;

    public LoadActionView(Context context) {
        super(context);
        init(context);
    }

    public LoadActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(
            Context context) {
        // Inflated with this frame as root, so the children attach directly and can be found
        // through the returned view.
        View view = LayoutInflater.from(context).inflate(R.layout.refresh_action_view, this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnAction = (ImageButton) view.findViewById(R.id.button_action);
    }

    public void setActionButtonImage(int drawable) {
    	btnAction.setImageResource(drawable);
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden child's layout space, so the frame's size does
     * not change when loading starts or stops.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            btnAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes the listener to the inner button, so only taps on the button fire it and the frame
     * itself gets no listener.
     */
    @Override
    public void setOnClickListener(
            android.view.View.OnClickListener onClickListener) {
        btnAction.setOnClickListener(onClickListener);
    }
    
    /**
     * Default listener; once setLoadStateListener replaces it, getLoadStateListener returns the
     * replacement and loading state reaches setLoading only if the replacement calls it.
     */
    private LoadStateListener mLoadStateListener = new LoadStateListener() {
		
		@Override
		public void onLoading() {
			setLoading(true);
		}
		
		@Override
		public void onDone() {
			setLoading(false);
		}
	};

	public LoadStateListener getLoadStateListener() {
		return mLoadStateListener;
	}

	public void setLoadStateListener(LoadStateListener loadStateListener) {
		this.mLoadStateListener = loadStateListener;
	}


	public interface LoadStateListener {
		public void onLoading();
		public void onDone();
	}
    
}
