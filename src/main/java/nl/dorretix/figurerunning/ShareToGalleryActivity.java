/*
 * Shows the shared-to-gallery toast and finishes inside onCreate without setting any layout.
 */
package nl.dorretix.figurerunning;

import android.app.Activity;
import android.os.Bundle;

import com.figurerunning.app.R;

import nl.dorretix.figurerunning.util.ToastUtil;

public class ShareToGalleryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        ToastUtil.showToast(this, getString(R.string.shared_to_gallery));
        finish();
	}

}
