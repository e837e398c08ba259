// Stand-in for the PDF renderer that the host lacks: a Robolectric shadow of
// android.graphics.pdf.PdfRenderer and its Page, registered in robolectric.properties. It reads the
// document through the descriptor it is given; the pages are the file's /Type /Page objects in
// file order, each sized by its /MediaBox in points. render paints the page white: no text or
// drawing is rendered.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public final class PdfRendererStandIn {
	static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
	static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)");

	@RealObject
	PdfRenderer renderer;
	ParcelFileDescriptor input;
	// Width and height of each page, in points
	final ArrayList<int[]> pages = new ArrayList<>();

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		this.input = input;
		String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF")) {
			throw new IOException("file not in PDF format or corrupted");
		}
		Matcher object = OBJECT.matcher(text);
		while (object.find()) {
			if (PAGE.matcher(object.group(1)).find()) {
				Matcher box = MEDIA_BOX.matcher(object.group(1));
				if (!box.find()) {
					throw new IOException("file not in PDF format or corrupted");
				}
				pages.add(new int[]{
						(int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
						(int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))});
			}
		}
	}

	@Implementation
	protected int getPageCount() {
		return pages.size();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
		if (index < 0 || index >= pages.size()) {
			throw new IllegalArgumentException("Invalid page index");
		}
		Constructor<PdfRenderer.Page> page = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
		page.setAccessible(true);
		return page.newInstance(renderer, index);
	}

	@Implementation
	protected void close() throws IOException {
		input.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static final class PageStandIn {
		int width;
		int height;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			int[] size = ((PdfRendererStandIn) Shadow.extract(renderer)).pages.get(index);
			width = size[0];
			height = size[1];
		}

		@Implementation
		protected int getWidth() {
			return width;
		}

		@Implementation
		protected int getHeight() {
			return height;
		}

		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			destination.eraseColor(Color.WHITE);
		}

		@Implementation
		protected void close() {
		}
	}
}
