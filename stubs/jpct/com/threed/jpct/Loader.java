/* Stand-in for the jPCT-AE 3D engine (a renderer, served by no registry): only what TestGPU calls. */
package com.threed.jpct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the 3DS chunk tree and makes an empty Object3D for each named object; no meshes. */
public class Loader {
	public static Object3D[] load3DS(InputStream is, float scale) {
		List<Object3D> objects = new ArrayList<Object3D>();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			readChunks(out.toByteArray(), 0, out.size(), objects);
		} catch (IOException e) {
			Logger.log(e, 0);
		}
		return objects.toArray(new Object3D[0]);
	}

	private static void readChunks(byte[] d, int pos, int end, List<Object3D> objects) {
		while (pos + 6 <= end) {
			int id = (d[pos] & 0xff) | (d[pos + 1] & 0xff) << 8;
			int len = (d[pos + 2] & 0xff) | (d[pos + 3] & 0xff) << 8 | (d[pos + 4] & 0xff) << 16 | (d[pos + 5] & 0xff) << 24;
			if (len < 6 || pos + len > end)
				return;
			if (id == 0x4D4D || id == 0x3D3D) {
				readChunks(d, pos + 6, pos + len, objects);
			} else if (id == 0x4000) {
				int n = pos + 6;
				while (n < pos + len && d[n] != 0)
					n++;
				objects.add(new Object3D(new String(d, pos + 6, n - pos - 6)));
			}
			pos += len;
		}
	}
}
