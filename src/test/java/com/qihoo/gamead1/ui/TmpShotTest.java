package com.qihoo.gamead1.ui;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.graphics.*;
import android.os.Looper;
import android.view.View;
import com.qihoo.gamead1.res.UIConstants1$Params;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpShotTest {
	@Test public void shot() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		UIConstants1$Params.setDensity(a);
		com.qihoo.gamead1.res.DrawableManager.getInstance().init(a);
		for (int i = 0; i < 2; i++) {
			OnlineWebAdView v = new OnlineWebAdView(a);
			a.setContentView(v);
			if (i == 0) v.showError(); else { v.showLoading(false); v.layout.showControlPanel(); v.setButtonText("下载"); }
			shadowOf(Looper.getMainLooper()).idle();
			View d = a.getWindow().getDecorView();
			d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			d.layout(0, 0, 720, 1280);
			Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			d.draw(new Canvas(b));
			b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/webview-shot" + i + ".png"));
		}
	}
}
