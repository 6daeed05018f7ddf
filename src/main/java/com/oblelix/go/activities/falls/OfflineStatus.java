/*
 * Shows progress for an offline caching run: a status line, a progress bar and an undo button. The
 * host drives it by calling the OnOfflineStatusListener methods. onLoading resets to an
 * indeterminate bar with undo disabled, and onLoadingPhotos enables undo and shows counted
 * progress. Pressing undo runs onCancel, which notifies the user and forwards the cancel to the
 * host activity. The views are bound in onCreateView, so these calls must come after it.
 */
package com.oblelix.go.activities.falls;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.oblelix.go.R;
import com.oblelix.go.interfaces.OnOfflineStatusListener;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class OfflineStatus extends Fragment implements OnOfflineStatusListener {
	private static final String TAG = "OfflineStatus";

	private Activity activity;
	private TextView tvStatus;
	private ProgressBar pbStatus;
	private Button btnUndo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the toast and for forwarding the cancel in onCancel.
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.go_offline_status, null,true);
		this.setTvStatus((TextView) rootView.findViewById(R.id.textView_offline_status));
		this.setPbStatus((ProgressBar) rootView.findViewById(R.id.progressBar_offline_status));
		this.setBtnUndo((Button) rootView.findViewById(R.id.undobar_button));
		return rootView;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// Undo stays disabled until the first photo progress call enables it.
		btnUndo.setEnabled(false);
		btnUndo.setOnClickListener(undoListener);
	}
	
	private View.OnClickListener undoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onCancel();
		}
	};
	

	public TextView getTvStatus() {
		return tvStatus;
	}

	public void setTvStatus(TextView tvStatus) {
		this.tvStatus = tvStatus;
	}

	public ProgressBar getPbStatus() {
		return pbStatus;
	}

	public void setPbStatus(ProgressBar pbStatus) {
		this.pbStatus = pbStatus;
	}

	public Button getBtnUndo() {
		return btnUndo;
	}

	public void setBtnUndo(Button btnUndo) {
		this.btnUndo = btnUndo;
	}

	@Override
	public void onLoading() {
		pbStatus.setIndeterminate(true);
		// Undo applies to the picture phase only, so a new run starts with it off.
		btnUndo.setEnabled(false);
		tvStatus.setText("正在加载微博");
	}

	@Override
	public void onLoadingWeibos(int progress, int max) {

	}

	@Override
	public void onLoadingPhotos(int progress, int max) {
		btnUndo.setEnabled(true);
		// Counted progress: with max 40 and progress 10 the bar shows a quarter filled.
		pbStatus.setIndeterminate(false);
		pbStatus.setMax(max);
		pbStatus.setProgress(progress);
		tvStatus.setText("正在缓存图片...");
	}

	@Override
	public void onLoaded(String msg) {

	}

	@Override
	public void onCancel() {
		// The host activity must implement OnOfflineStatusListener; otherwise the cast on the next
		// line throws ClassCastException.
		Toast.makeText(this.activity,"你已手动取消图片缓存",Toast.LENGTH_LONG).show();
		((OnOfflineStatusListener)activity).onCancel();
	}

	@Override
	public void onError(String msg) {

	}
}
