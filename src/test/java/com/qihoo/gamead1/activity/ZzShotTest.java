package com.qihoo.gamead1.activity;

import static com.qihoo.gamead1.activity.WallTestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.content.Intent;

import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.lightapp.LightAppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzShotTest {
	static void shot(View v, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/" + name)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test
	public void shots() throws Exception {
		reset("x", "y");
		LightAppInitializer.init(RuntimeEnvironment.getApplication());
		com.qihoo.gamead1.config.Config.appId = "http://portal.example/a";
		com.qihoo.gamead1.config.Config.channel = "http://portal.example/b";
		ExchangeAppActivity a = Robolectric.buildActivity(ExchangeAppActivity.class).setup().get();
		settle();
		shot(a.getWindow().getDecorView(), "walls_wall.png");
		AppInfo valid = new AppInfo();
		valid.setSoftId("7"); valid.setSoftName("Game"); valid.setPackageName("com.example.game");
		valid.setDownloadUrl("http://dl.example/files/game.apk"); valid.setApkSize(2048000);
		a = Robolectric.buildActivity(ExchangeAppActivity.class, new Intent().putExtra("appInfo", valid)).setup().get();
		settle();
		shot(a.getWindow().getDecorView(), "walls_detail.png");
	}
}
