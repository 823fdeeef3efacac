/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Texture {
	private static boolean default4bpp = false;
	private final Bitmap bitmap;
	private boolean filtering, mipmap;

	public Texture(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Texture(InputStream is, boolean useAlpha) {
		this(BitmapFactory.decodeStream(is));
	}

	public static void defaultTo4bpp(boolean enable) {
		default4bpp = enable;
	}

	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	public void setMipmap(boolean mipmap) {
		this.mipmap = mipmap;
	}
}
