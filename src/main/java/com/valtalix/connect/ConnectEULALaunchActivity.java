/*
 * Reads the licence text out of a Word file packed in the app's assets and shows it with Accept
 * and Decline buttons. readEulaText finds the document part inside the zip archive, and
 * textOfWordDocument walks its XML with a pull parser, keeping only text runs, tabs, breaks and
 * paragraph ends. When nothing can be read, a fixed fallback string is shown instead. Accept
 * stores the acceptance and then restarts the launch screen. Decline only finishes this screen.
 */
package com.valtalix.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valtalix.connect.ui.ConnectUIFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shown by ConnectLaunchActivity on a fresh install until the user accepts the End User Licence
 * Agreement (assets/EULA.docx, the document About > Legal opens). Accept records the acceptance
 * and starts the launch flow again; Decline leaves the app.
 *
 * It is a plain Activity: nothing (permissions, drive search) happens before acceptance.
 */
public class ConnectEULALaunchActivity extends Activity {

	private static final String EULA_ASSET = "EULA.docx";
	/**
	 * The WordprocessingML main namespace. Elements in any other namespace never change the text,
	 * even when their local name is "t" or "p".
	 */
	private static final String WORD_NAMESPACE = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_eula_activity);

		((TextView) findViewById(R.id.app_eula_title)).setTypeface(ConnectUIFactory.getBoldTypeface());
		((TextView) findViewById(R.id.app_eula_intro)).setTypeface(ConnectUIFactory.getRegularTypeface());
		TextView eulaText = (TextView) findViewById(R.id.app_eula_text);
		eulaText.setTypeface(ConnectUIFactory.getRegularTypeface());
		String text = readEulaText();
		// Null comes from a missing or unreadable asset. An empty string comes from a document
		// with no text runs. Both show the same fallback.
		if (text == null || text.length() == 0) {
			eulaText.setText(R.string.app_eula_unavailable);
		} else {
			eulaText.setText(text);
		}

		Button accept = (Button) findViewById(R.id.app_eula_accept);
		accept.setTypeface(ConnectUIFactory.getRegularTypeface());
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The acceptance is stored before the launch screen starts again, so the launch
				// flow does not route back here.
				ConnectUIFactory.setEULAAccepted();
				startActivity(new Intent(ConnectEULALaunchActivity.this, ConnectLaunchActivity.class));
				finish();
			}
		});

		Button decline = (Button) findViewById(R.id.app_eula_decline);
		decline.setTypeface(ConnectUIFactory.getRegularTypeface());
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The launch screen has already finished, so this leaves the app.
				finish();
			}
		});
	}

	/**
	 * The agreement's text: the paragraphs of the document part (word/document.xml) of the .docx
	 * file. Null when the asset is missing or not a Word document.
	 */
	private String readEulaText() {
		ZipInputStream zip = null;
		try {
			// A .docx file is a zip archive, so its parts are read as zip entries in archive
			// order.
			zip = new ZipInputStream(getAssets().open(EULA_ASSET));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if ("word/document.xml".equals(entry.getName())) {
					// The parser reads from the zip stream positioned at this entry, and input
					// ends at the entry's end. The finally block still closes the archive after
					// this return.
					return textOfWordDocument(zip);
				}
			}
		} catch (IOException e) {
			// Both kinds of failure are only logged and fall through to the null return, which the
			// caller shows as the fallback text.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Joins the text runs (w:t) of a WordprocessingML document, one line per paragraph (w:p).
	 */
	private static String textOfWordDocument(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces on, getName gives the local name ("t" for w:t) and getNamespace the URI,
		// so prefixes in the file do not matter.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, "UTF-8");

		StringBuilder text = new StringBuilder();
		// True only between a w:t start and its end. Text anywhere else, such as whitespace
		// between tags, is skipped.
		boolean inText = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && WORD_NAMESPACE.equals(parser.getNamespace())) {
				String name = parser.getName();
				if ("t".equals(name)) {
					inText = true;
				} else if ("tab".equals(name)) {
					text.append('\t');
				} else if ("br".equals(name) || "cr".equals(name)) {
					text.append('\n');
				}
			} else if (event == XmlPullParser.END_TAG && WORD_NAMESPACE.equals(parser.getNamespace())) {
				String name = parser.getName();
				if ("t".equals(name)) {
					inText = false;
				} else if ("p".equals(name)) {
					// Each paragraph ends with a newline. For example,
					// <w:p><w:r><w:t>Hello</w:t><w:tab/><w:t>world</w:t></w:r></w:p> gives
					// "Hello\tworld\n".
					text.append('\n');
				}
			} else if (event == XmlPullParser.TEXT && inText) {
				text.append(parser.getText());
			}
		}
		// trim drops the newline after the last paragraph and any leading blank lines. A document
		// with no text gives "", which the caller treats like a missing one.
		return text.toString().trim();
	}
}
