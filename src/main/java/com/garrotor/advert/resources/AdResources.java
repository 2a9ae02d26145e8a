/*
 * Turns Base64 strings into density-tagged drawables and reads raw resources into text. The static
 * decodeIcon pair decodes a Base64 string to a bitmap and wraps it in a BitmapDrawable, with
 * extra-high density as the default. The constants hold strings of that kind. The loadTestTemplate
 * pair maps a file name to a raw resource id, then streams that resource line by line into one
 * string. Every method works only on its arguments and the given Context's resources, so calls
 * share no state and can come in any order.
 */
package com.garrotor.advert.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Only the name-based loadTestTemplate needs an instance; every other member is static.
 */
public class AdResources {

	/**
	 * Each constant is Base64 text that decodeIcon can turn into a Drawable; the MRAID close icon
	 * is kept as a separate string from the plain close icon.
	 */
	public static final String ICON_BACK					= "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAFXSURBVHja7Jo9CoNAEEY1gUAgIFhZBdJ6gJzBXCGtYGVllUoIBKxSeZgcz4wwgkg0/qy78y0OfNjuY3DeuqtbVZVjQ7kbiLDaAa01pHyQO+JTXpSEsq/XjAZyoKSUnOK114wEcucuXH6tGQHkSin52fs6SAY5UwruxN9JKxHkRHlQMspxrDIkgdTTJ6Y8KcFU90kBiShv9sIsiZsGCRkgWrobMQXSFZqDBtInNCiQIaFBgIwRmmiQKUITCTJHaKJAlghNDMhSoRkHUSU0YyCqhaYdZC2haQVZU2jaQEruhNSa3JGCRQcN4rDgMhbeCRmkqYDFF6NOLes8Yp3Zu3uthEe0jwzSlMfCTFmgsCDWfI9Y94WoU6jaT1HWEqqxcy3VQt1OGlUX/NmvKqGKvB+ZI9Ttxkpnwd8hThEq3D17n1DhQNpCzR3gPx/6hHpDBxkeZbaAfAUYAGyvv4I2OFlNAAAAAElFTkSuQmCC";
	public static final String ICON_CLOSE					= "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAMySURBVHja5JrPa1pBEMefGgRBEAJCQMhJCOQUSLHYUy+VngyF9pJrQnMPFIT8DflLUigplpbk0pNFMbSnQMBToSQghIpCIAReZ9tZ2b7qezOz+54v6cAX88PdnY9vnd2Z3Yzv+95DsCWHfeVBz1BroDJoHVTA/9+AzkFD0AD0CXQKunUxeMbyiSyDnoNeIkCR2X6CMG8R7FrsiQIRqAA6AP303Znqq4V9s33iNsiBdkCXfnx2iWPk4gKpgvp+ctbHMUn+ZYkzsAn6CtpMMBBt4phNV9+R16A7f3F2hz5YTa1tPz22HeZrWPitgT4b68CiTa1DT0E9zjpSAXXxNU32A/QYX/+yWV/2HOgohRD6Az5CHyNB3oDqzAE+zHvkEdbDthyro4+hUWsFNGZ+CY9BeVAJ1GW062KbPPbBsTH6OjdqHQohdHsqjIbQ7SQwh/NAlplPIwhBhQlCSGHG6PM/IPsOIKJg5kGYMG2GH/uzQPqOIObBREFIYPq63ZKRV1D3UWVcJKMSohGoATrB3xv4tygroD/U/dgq6Lt0K9IhfrpKRZRHfIodydYla2xHuLH8I6hEzAInhPeVsE/uGlYzF8Q1wWLGgYkLYuq7BqkKHXABYwMx9V2DrFg4YgNjCzH1Xe9+XRS3vmBkmhDfX8SIVncwdibrubNcQm2CdmtOrYllZz3m09BjNoS75mA/U5ArBxAjQduRA5hrE2SwAAhXMAMT5GJBEC5gLkyQXowQRWJNWApzZmaIZUFm5zF2wJI2VFs191rDKVm0XWFphrLYneBeqIY/UxbNG0bwOfu98w3k7GlJrI5tE6vyPUx1yw+6+KBUuUfloEpUEbslKDC3mRAmTFvQrkUpYqtDzU7CZyHcdeNJsGYQVsTuW+YpcZgKy4+oRWxd9d4irhdJHitszYIIA9HbkN0UgeyGbl/+l6M3raYgLLuwMY4d6SPn5kMVD1k2EppK30CvqLkSJ2cfYMTYs8woKZFpD8eiJ3zCKxxFvMIxdjyNDhjlVfHUmmWq2KwO9F94fy7VFAQhVV2qeQd671lcqrEFCVbRg9ecNmbM+yGmp6coJ2uVS5CF2i8BBgArV5kCo7RnAwAAAABJRU5ErkJggg==";
	public static final String ICON_CLOSE_MRAID				= "iVBORw0KGgoAAAANSUhEUgAAAGQAAABkCAYAAABw4pVUAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAABFlSURBVHja7F17bFRVGp9HZ9rpm5ZSCm1TsBQIFFBS5aE8VrYrkIpg2KxrUtEA7hKeYgVXFDTEJbIYJTEBQUT9Q5EFKQoEeUUILI9YhEKhVRD6xtInnWfbufv9LudMjuM8S6edgXuSk87ce8937pzf+Z7nO6dqSZJUSgmeolGGQAFEKQogCiBKUQBRAFGKAogCiFIUQBRAlKIAohQFEAUQpSiAKIAoRQFEAUQp3VnCQux91X48KykcEoCyc+dOLf3Rvvzyy5FqtVqvvltUqGzQHZVdR9FSDc/Pz49auXJl3OLFi8PVrEHQz7hgXFN/++23MVHCqqurpY8//hgD2UY17r333ksaP358PH3uBXB0Op1W4AS13W5vN5vN9oaGBmtRUVHN2rVrq+m6GYBOmTJFn56ebqdqXr16dbsCiI/vQ2Do1qxZg4HuoBrzww8/DMvIyBip1+tHGQyGYeHh4Q+FhYXFU3UpbtuptLW1NREw1ywWyyWTyXS5uLj4wqxZsy7SbQv6mD17djvjPhv9/o6gQgSABEPduHFjOL0OqmHp0qUZv/7665Lm5ub9NLBV0j0WAqWSuGbfuXPnFs6cOTOL+kgCxz3zzDPxo0ePjuQTMxhqMHCIlol33QcffJBFgzSjb9++M4kBsrVarcgFHSSSrHfu3FERB2iIEcLp3aEaJDax5M/UzkqizB4TE6PSaDQAWCtwj4UALr1+/fru7du3H6L+yvr3768iUGx79+41BQW39ORsOHbsGAY8gmryL7/8Ms9oNF5wmtz2jo6WlpXzTpk1wlLBoZVX5t++xe7cjkJkJV7hXVVXV1j8EF5P7esvBdUReScRI5DNIPMLqLhwiLjiRz+E2hMJpgCZo43kCRO7T3+DihQsXttO17Ly8vHRyNhE60QVttHfz5s2I9upKS0uXCbmyXsPvmIk8brRy5UoHGJ5iUxwMDCyquMroqS1oow8eq3K3YOYq/I619WPHjiGj8aHc3FzsK8EE1ARtLGv+/PnyBsuioqKLZGJiDV2VmZmpJRNUT7JXFRcX55a94U3zcAkXD658DBQaeIfTRwMnV+484p6rMAsvoM3DKLxPVwXv2traqlq4cKEev4GFUCo+++wz7FW0kRTAb0Umpj1oRRYSHGbPno1AT2+Srwf8WcIVF4qcw+nulmDFhAh3yRHO7UHb2+KUuyXcioqKA3Rt5NhJYzOZuDIE/Zr6Sy+9BDaOIuW+ElaIP0kOEGueFpxEnSGm87hKH/KUJCH25S3Jge26QpKD6csvv1yBLXBkOaZBV3a1/ghU1gm8/5h58+YNox/jNg3I3XoIFqg6k8bjTxoRXwTzJw2otra2mK7lUh2clZWF9fSokEmUI7GF4Fvi+fPnV/uTKOdq5dCfRLd7TbRzlyiHnV67d+9ez3J8HyIavbtamXcHIHELFiwYRUDwnbUdSM+k621YX3e3F+ReUkF9TUXVqDV+pZJWVlaeJSDAHUMefvjhfoHijoABAgNmzpw58hEYR48eXYD4FvMHLOQ1+5xs7W+y9L0ma7tKtrZYLNbPP/8cCXLDJ0yYMIAdOqCRQi37HRYXUi5hs1dXV/+Xiy6k+iPl39t2BF+3E3jjFG/bGYTtCLKoeuqpp8zidoSysrLddP2xESNGDCbuSQr0xp2A7g9hnnv8u+++O7G5ufmKuK8Qm2MwAElJST2+YYe/A72T+erVq7e5qCJFXkJcAYcnkwBJxW8JhGXVrRt2WGZGAnm4c0l0WTko2D5GMy4YtrTJYOBd2Ja2dnY+SsvGjRuXw+8gBc/PR4mSpBDfY4iTEdh2sOTiC8VrBb9ABoVzSk9u+szIyPjd/kL4TwcPHlyLmNWoUaMGkUPbn3GHNuQB4aAMGTIkESuqJK7+47wtmusUWDjdvS0aOoOJqXZm4kqnTp3ahKj7wIEDB6WmpgKMuEAq8h7Zp46dRwyUNGdQoESZ9WXjnnKgDg4QIgV/ODgAwcOTJ09upnujiXNHZGZmQm/Edgdn9MTBAXqkXuKEBHAK9oFj67EQIrfA9nc+WgP65V6P1gANb0drmM3mliNHjqwDGPT8iJEjR/Zn4ZHI+/asEw7Ko48+Ck7pV1hY+I+mpqYS58NnELJgsS/58Jlo8ic6e/iM4IvIh8+AtvPhM3V1dVe3bNkCBT4cYiorK4uDEfBdtz1+GhBAwXEVbBdSn1deeWUyth7zQKRwPFPDzp076+j+PR/PtGzZMiNoERCN4vFM2BVVUlKy79lnn/0rrCko8LS0NHji4OKYB+ZEOXLGwkh06XJycmK++eYbrDUk7t27d8qYMWNeIJ9glFOWxx1yzjrq6+ujyBJq2rdvn/3nn3/WkrOZ6GL5FJZT/aBBgzqmT5+uIXrxZCEZacZrSZnHiA/W1NQUHz58eEd+fv5x+tpAXNt27do1I/Vzh3GmfOpEt49NTx7xR8DAJI4mbtBcunRJO2PGjIzly5f/hThoJomeQXq9PuL3CSZ2i/MRf84JbJ6O+IMfRH2VnT179vCGDRsOkR6pAHjUl4l0GsxvJC3c6dGj/nr8SDuVKgInJLBN+aipNFvHEicUlJeXHyQPvxzWT2eLxWKBFVdOs//ojh07VhP9P1MdhjA6mbwZpGv42kZUd1pTwXwIpoodcqwj09hgbbRGnvjxhJz0gbhRQUHBcAJrMM3idJr1I2NjY9MiIyN7I8MeByaL2ShIYoPlhFQdArKypaWlhBT2tV27dl3dtGnTTXrkNlZ9R48ejWQ+M3EFOAJ5Y/BB2lRBUILq3F4MMJmnkcnJybr09HQtiR4N6RaIHYRYorOzs9Ofe+65GLKEDEh6o8E3UI1mDh1AtRGNJuRNIVWnoqKikbW1jhs3To+MQxJZllu3btlJ9LUzPWEOppzmoDvZWj7r9e6Zr+EkTsLJOdORTtFUVVVFfP/995Dt7cyC0rEmBkFPWNh9WRrn5eXpyJDSNlY1mksrSm3EMRJzPs1dnpxwvwLiQpTJKSVklanJJDUgY4SA0rDNMioW/1IJilsDExpJbGROqwmENgaCJphEU0gC4spcFu0RH7LwUTuClRtCHpAHoSj/0EUBRCkKIAogSlEAUQBRigKIAohSFEAUQJSiAKIUBRAFEKUogCiAKEUBRAFEKQogD3L5vwADAK5RcIYy++4KAAAAAElFTkSuQmCC";
	public static final String ICON_FORWARD					= "iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAYAAAAeP4ixAAAABGdBTUEAAK/INwWK6QAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAF9SURBVHja7Jo7CsJAFEUn4gpcgAuwsNQtuAd3IFhZCYJgZWUlFoKlbkG3oKWFrWCVShAEQZB4A29AxG8yn/eiFy4W2hxeZk4mJoiiSGUhOZWR/ATIHC1lAaSGrtERWuAOErxY7LdfHNAeOkTPkkF0tmgHnUkH0VmhTfoUvWtV0CU6RYuSJ3KbEzpA++hRMohOiHbRCXqRDKKzQVvoQrrZSyRTp0K1eYviVKg2Lq1HsS5UVyDWheoaxJpQfd3GGxeqr4kYFyoHECNC5QSSSqgcj7qJhMr5zP6VUDleWomEKgXkrVClgegMSagi1sij7ND6PUScvBCAIwlzQAJV0kAuJMguCfNpOIMsSIybT37MEUS82fdoAy0nOe9zmMiZttMeiS9RfIPEYmvTtpoqvkDEnxC10KrK8HNjVxN5KzTuIB8LjTPIV0LjCCL+2W8qoXGYiBGh+QYxJjRfIOL/Q7QmNFcTsS402yCx0Ma0kEPFOHkuQkub4P++FrNcBRgAMKGoJRKdpsAAAAAASUVORK5CYII=";

	public static Drawable decodeIcon(Context ctx, String encodedIcon) {
		// DENSITY_XHIGH is 320 dpi, so on a 160 dpi screen a 100x100 pixel bitmap is drawn at
		// 50x50.
		return decodeIcon(ctx, encodedIcon, DisplayMetrics.DENSITY_XHIGH);
	}

	public static Drawable decodeIcon(Context ctx, String encodedIcon, int density) {
		// Base64.DEFAULT accepts the standard alphabet with padding and line breaks; malformed
		// text makes decode throw IllegalArgumentException instead of returning null.
		final byte[] img = Base64.decode(encodedIcon, Base64.DEFAULT);
		final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);

		// decodeByteArray returns null when the bytes are not a decodable image, so callers of
		// either overload must handle a null Drawable.
		if (bitmap == null) {
			return null;
		}
		// Tagging the bitmap's density before wrapping it lets BitmapDrawable scale it against the
		// display density taken from ctx's resources.
		bitmap.setDensity(density);
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	public String loadTestTemplate(Context context, String fileName) throws IllegalArgumentException {
		// Only lowercase letters, digits, underscore and dot pass, so null, "Banner.html" and
		// "a-b" are all rejected before any resource lookup.
		if (fileName == null || !fileName.matches("^[a-z0-9_.]+$")) {
			throw new IllegalArgumentException("File name must match [a-z0-9_.]+");
		}

		// Only the text from the last dot onward is dropped: "banner.html" becomes "banner",
		// "a.b.html" becomes "a.b", and a name with no dot is kept as it is.
		final int extIndex = fileName.lastIndexOf('.');
		if (extIndex != -1) {
			fileName = fileName.substring(0, extIndex);
		}

		// getIdentifier returns 0 when no such raw resource exists, and opening id 0 in the int
		// overload throws Resources.NotFoundException.
		final int res = context.getResources().getIdentifier("raw/" + fileName, "raw", context.getPackageName());
		return loadTestTemplate(context, res);
	}

	/**
	 * Each line is re-terminated with '\n', so "a\r\nb" yields "a\nb\n" and an empty resource
	 * yields an empty string.
	 */
	public static String loadTestTemplate(Context ctx, int res) {
		Logger.logDebug("Loading template: " + res);
		InputStream ims = ctx.getResources().openRawResource(res);
		if (ims == null) {
			throw new IllegalArgumentException("Cannot find template: " + res);
		}

		final StringBuilder txt = new StringBuilder();
		try {
			// InputStreamReader here uses the platform default charset, which is UTF-8 on Android.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(ims));
			String line = reader.readLine();

			while (line != null) {
				txt.append(line).append('\n');
				line = reader.readLine();
			}
		} catch (Exception ex) {
			// Read failures surface as an unchecked IllegalStateException that carries the
			// original exception as its cause.
			throw new IllegalStateException(ex);
		} finally {
			// Closing in finally releases the stream whether the read succeeded or failed; a close
			// error is only logged, so it cannot replace the returned text or the read exception.
			try {
				ims.close();
			} catch (Exception ex) {
				AdSdkLogger.logDebug("cannot close input stream: " + ex.getMessage());
			}
		}

		return txt.toString();
	}

}
