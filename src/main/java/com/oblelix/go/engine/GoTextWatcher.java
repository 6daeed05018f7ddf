/*
 * Keeps a post text within its length limit. After each edit it asks CheckInput whether the text
 * still fits; if not, it shows a toast and removes the character before the caret. It then shows
 * the remaining count in tvLength.
 */
package com.oblelix.go.engine;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.oblelix.go.R;
import com.oblelix.go.engine.utils.CheckInput;

import org.holoeverywhere.widget.Toast;

public class GoTextWatcher implements TextWatcher {
	private EditText edtContent;
	private TextView tvLength;
	private int editStart;
	private int editEnd;
	private CheckInput checkInput = new CheckInput();
	private Context context;

	public GoTextWatcher(Context context, EditText edtContent, TextView tvLength) {
		this.edtContent = edtContent;
		this.tvLength = tvLength;
		this.context = context;
	}

	@Override
	public void afterTextChanged(Editable s) {
		editStart = edtContent.getSelectionStart();
		editEnd = edtContent.getSelectionEnd();
		try{ 
			if (!checkInput.checkWeibolength(s.toString())) {
				Toast.makeText(context, R.string.error_weibo_length_overlay,
						Toast.LENGTH_SHORT).show();
				// With the caret at 10, this deletes index 9; a caret at 0 gives start -1, which
				// throws and is caught below.
				s.delete(editStart - 1, editEnd);
				int tempSelection = editEnd;
				edtContent.setText(s);
				edtContent.setSelection(tempSelection);
			}
		}catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		
		// remaining characters out of the 140 allowed
		int length = 140
				- checkInput.getWeibolength(s.toString());
		// Goes negative when the text is still over the limit, e.g. a weighted length of 150 shows
		// -10.
		tvLength.setText(String.valueOf(length));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
