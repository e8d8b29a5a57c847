/*
 * Stand-in for the outside IP address preference: an EditTextPreference for the PC's IPv4
 * address, stored as a string under its key.
 */
package jp.xii.relog.setting;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class IpAddressPreference extends EditTextPreference {

	public IpAddressPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnBindEditTextListener(editText -> editText.setInputType(
				InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
	}

	/** Shows the stored address as the summary, and "未設定" while there is none. */
	public void showAddressInSummary() {
		setSummaryProvider(preference -> {
			String text = ((IpAddressPreference) preference).getText();
			return (text == null || text.isEmpty()) ? "未設定" : text;
		});
	}
}
