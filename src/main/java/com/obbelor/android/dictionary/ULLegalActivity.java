package com.obbelor.android.dictionary;

/**
 * Shows the legal notice; home and back close it, as on the support screen.
 */
public class ULLegalActivity extends ULSupportActivity {

	@Override
	protected int getLayoutID() {
		return R.layout.legal_activity;
	}
}
