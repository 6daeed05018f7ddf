/*
 * Test screen for @ suggestions. After every edit, the text after the last @ is reduced by
 * TextHandler.searchAt, turned into lowercase pinyin and matched as a substring against each
 * followed user's pinyin. The matching names then replace the list.
 */
package com.oblelix.go.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.bean.User;
import com.oblelix.go.engine.TextHandler;
import com.oblelix.go.engine.utils.PinyinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;

/**
 * @ 提示的测试界面：输入 @ 与名字（汉字或拼音），列出匹配的关注用户
 */
public class AtTest extends BaseActivity {
	private EditText edtContent;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.go_at_test);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		edtContent = (EditText) findViewById(R.id.editText_content);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);
		edtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString());
			}
		});
	}

	private void search(String text) {
		List<String> names = new ArrayList<String>();
		int at = text.lastIndexOf('@');
		String search = at < 0 ? "" : TextHandler.searchAt(text.substring(at));
		if (!TextUtils.isEmpty(search)) {
			// Locale.ENGLISH keeps the lowercasing independent of the device language.
			search = PinyinUtil.hanziToPinyin(search).toLowerCase(Locale.ENGLISH);
			for (User user : KesoGoApp.getInstance().getUsers()) {
				if (user.getPinyin().contains(search))
					names.add(user.getName());
			}
		}
		adapter.clear();
		for (String name : names)
			adapter.add(name);
		adapter.notifyDataSetChanged();
	}
}
