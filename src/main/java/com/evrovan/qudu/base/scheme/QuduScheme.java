/*
 * An invisible activity that routes navigation requests. It is entered either from outside through
 * a URI whose host is SCHEME_OPEN, or from inside through gotoActivity, which packs a SchemeIntent
 * as a type code plus its payload string. onCreate rebuilds the SchemeIntent, using the main page
 * when nothing parses, and asks it to open its target. If opening fails it goes to the main page.
 * When a request code was given, the router stays alive with its loading view hidden and passes
 * the target's result back to its own caller.
 */
package com.evrovan.qudu.base.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.qudu.R;
import com.evrovan.qudu.app.BaseActivity;
import com.evrovan.qudu.app.MainActivity;
import com.evrovan.qudu.read.model.ChannelEntity;
import com.evrovan.qudu.utils.Logger;

public class QuduScheme extends BaseActivity {

	private static final String SCHEME_OPEN = "sogouqudu_open";      //协议头
	private static final String TYPE = "type";             //类型码
	private static final String JUMP_JSON_RESULT = "jump_json_result";
	private static final String PASS_ARGS_WITH_STRING = "pass_args_with_string";
	private static final String REQUEST_CODE = "request_code";
	private static final String BACKTYPE = "backtype";
	private SchemeIntent mSchemeIntent;
	private int mBackType = 0;
	private int mRequestCode = -1;
	private boolean mIsFromOuter = false;

	/**
	 * The request code comes from the SchemeIntent. The base value -1 means a plain start with no
	 * result expected. For a MainScheme the payload is empty, so on the other side parsing is
	 * skipped and createDefault supplies a MainScheme again.
	 */
	public static void gotoActivity(Activity that, SchemeIntent schemeIntent, int backType) {
		int requestCde = schemeIntent.getRequestCode();
		Intent intent = new Intent(that, QuduScheme.class);
		intent.setAction(PASS_ARGS_WITH_STRING);
		intent.putExtra(JUMP_JSON_RESULT, schemeIntent.toPayload());
		intent.putExtra(TYPE, SchemeFactory.getTypeCode(schemeIntent));
		intent.putExtra(BACKTYPE, backType);
		intent.putExtra(REQUEST_CODE, requestCde);
		if (requestCde == -1) {
			that.startActivity(intent);
		} else {
			that.startActivityForResult(intent, requestCde);
		}
	}

	public static void gotoActivity(Fragment thatFragment, SchemeIntent schemeIntent, int backType) {
		int requestCde = schemeIntent.getRequestCode();
		Intent intent = new Intent(thatFragment.getActivity(), QuduScheme.class);
		intent.setAction(PASS_ARGS_WITH_STRING);
		intent.putExtra(JUMP_JSON_RESULT, schemeIntent.toPayload());
		intent.putExtra(TYPE, SchemeFactory.getTypeCode(schemeIntent));
		intent.putExtra(BACKTYPE, backType);
		intent.putExtra(REQUEST_CODE, requestCde);
		if (requestCde == -1) {
			thatFragment.startActivity(intent);
		} else {
			thatFragment.startActivityForResult(intent, requestCde);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scheme);
		backToActivity = 0;
		parseSchemeIntent(getIntent());

		// Opens the target only on first creation. After a recreation the target was already
		// started, so only the loading view is hidden.
		if (savedInstanceState == null) {
			//跳转到相应的地方
			boolean isOpenSuccess = mSchemeIntent.open(this, mBackType);
			if (!isOpenSuccess) {
				gotoMainActivity(null);
				finish();
			} else {
				// Without a request code there is nothing to relay, so the router closes at once.
				// Otherwise it waits for onActivityResult.
				if (mRequestCode <= -1) {
					finish();
				} else {
					invisableLoading();
				}
			}
		} else {
			invisableLoading();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("onActivityResult requestCode = " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result for the stored request code is relayed. Null data is replaced so the
		// fragment index can still be saved into the returned intent.
		if (mRequestCode > -1 && mRequestCode == requestCode) {
			if (data == null) {
				data = new Intent();
			}
			saveFragmentIndexToIntent(data);
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void playfinishAnim() {
		// Entry from an outside URI closes with a no-move animation.
		if (mIsFromOuter) {
			overridePendingTransition(R.anim.activity_no_move, R.anim.activity_no_move);
		}
	}

	private void invisableLoading() {
		View rlRoot = findViewById(R.id.rl_scheme_container);
		rlRoot.setVisibility(View.GONE);
	}

	/**
	 * An outside URI is checked first, so it wins over the internal action. If neither source
	 * yields a SchemeIntent, createDefault supplies the main page.
	 */
	private SchemeIntent parseSchemeIntent(Intent intent) {
		mRequestCode = intent.getIntExtra(REQUEST_CODE, -1);
		Uri uri = intent.getData();
		if (uri != null && !TextUtils.isEmpty(uri.getHost()) && SCHEME_OPEN.equalsIgnoreCase(uri.getHost())) {
			//从外部Scheme进入
			parseSchemeIntentFromUri(uri);
			mIsFromOuter = true;
		} else if (PASS_ARGS_WITH_STRING.equals(intent.getAction())) {
			parseSchemeIntentFromString(intent);
		}

		if (null == mSchemeIntent) {
			mSchemeIntent = SchemeFactory.createDefault(this);
		}
		return mSchemeIntent;
	}

	/**
	 * 功能描述: 解析外部传递进来的Uri
	 *
	 * @param uri
	 */
	private void parseSchemeIntentFromUri(Uri uri) {
		if (SCHEME_OPEN.equalsIgnoreCase(uri.getHost())) {
			String typeParam = uri.getQueryParameter(TYPE);
			if (TextUtils.isEmpty(typeParam)) {
				// A missing type is treated as code 0.
				typeParam = "0";
			}
			int typeCode;
			try {
				typeCode = Integer.parseInt(typeParam);
				mSchemeIntent = SchemeFactory.create(typeCode);
				mSchemeIntent.parseUri(uri);
				// If "backtype" is missing or not a number, parseInt throws after the SchemeIntent
				// was already created and parsed, so the target still opens, with mBackType left
				// at 0. A non-numeric type instead leaves mSchemeIntent null and the default is
				// used.
				mBackType = Integer.parseInt(uri.getQueryParameter(BACKTYPE));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void parseSchemeIntentFromBundle(Intent intent) {
		int type = intent.getIntExtra(TYPE, 0);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mSchemeIntent = SchemeFactory.create(type);
			mSchemeIntent.parseBundle(extras);
			mBackType = intent.getIntExtra(BACKTYPE, 0);
		}
	}

	private void parseSchemeIntentFromString(Intent intent) {
		int type = intent.getIntExtra(TYPE, 0);
		String json = intent.getStringExtra(JUMP_JSON_RESULT);
		// An empty payload skips creation entirely, which leaves mSchemeIntent null so the default
		// main page is used.
		if (!TextUtils.isEmpty(json)) {
			mSchemeIntent = SchemeFactory.create(type);
			mSchemeIntent.parseString(json);
			mBackType = intent.getIntExtra(BACKTYPE, 0);
		}
	}

	//跳转到Main
	private void gotoMainActivity(ChannelEntity channelEntity) {
		MainActivity.gotoActivity(this, 0, channelEntity);
	}
}
