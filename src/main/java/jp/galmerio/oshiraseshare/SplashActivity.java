package jp.galmerio.oshiraseshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/** 
 * 
 * 初回起動時のスプラッシュ表示用のActivity<br>
 *
 */
public class SplashActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// OKボタンにリスナーを登録
		Button okBtn = (Button)findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(this);
	}

	/** ボタンイベントハンドラ。<br> */
	public void onClick(View v) {
		// 「次回から表示しない」がチェックされていれば表示済みを保存
		CheckBox displayChk = (CheckBox)findViewById(R.id.display_check);
		if (displayChk.isChecked()) {
			InfoSharePreference pref = new InfoSharePreference(getApplicationContext());
			pref.setChkSplash(true);
		}
		finish();
	}
}
